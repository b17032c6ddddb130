/*
 * Lets the user type a name for an offline account, then creates that account, stores it, applies
 * it as the current session and returns to the parent switcher with a toast. The add button is
 * enabled only while the field text matches the username pattern. The field's responder re-checks
 * the text on every edit, and init checks it once so the button starts disabled for an empty
 * field. Cancel and Escape return to the parent without storing anything.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.session.SessionUtil;

import java.time.Instant;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Small modal: enter a username, click add. */
public final class OfflineAccountScreen extends Screen {

    /**
     * Allows three to sixteen letters, digits or underscores; matches() tests the whole string, so
     * "ab" and "a-b" both fail.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private final AccountSwitcherScreen parent;
    private EditBox nameField;
    private Button addButton;

    public OfflineAccountScreen(AccountSwitcherScreen parent) {
        super(Component.literal("Add Offline Account"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        nameField = new EditBox(font, width / 2 - 100, height / 2 - 6, 200, 20, Component.literal("Username"));
        // This cap equals the pattern's upper bound, so the field can never hold a name that is
        // too long.
        nameField.setMaxLength(16);
        nameField.setHint(Component.literal("3–16 chars · letters, digits, underscore"));
        nameField.setResponder(s -> updateButton());
        addRenderableWidget(nameField);
        setInitialFocus(nameField);

        addButton = addRenderableWidget(Button.builder(Component.literal("Add and use"), b -> add())
                .bounds(width / 2 - 100, height / 2 + 28, 95, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> minecraft.setScreen(parent))
                .bounds(width / 2 + 5, height / 2 + 28, 95, 20).build());
        // This initial check is needed because the responder runs only on edits, and it leaves the
        // button inactive for the empty field.
        updateButton();
    }

    private void updateButton() {
        addButton.active = nameField != null
                && USERNAME.matcher(nameField.getValue()).matches();
    }

    private void add() {
        // The pattern admits no whitespace, so a name that enabled the button is left unchanged by
        // trim.
        String name = nameField.getValue().trim();
        Account a = new Account();
        a.type = Account.Type.OFFLINE;
        a.username = name;
        a.uuid = SessionUtil.offlineUuid(name);
        a.accessToken = "0";
        // The account is applied straight away below, so it is stamped as used now.
        a.lastUsedAt = Instant.now();
        // The account is stored first and then applied as the session. The toast is queued on the
        // parent before the parent is shown again.
        AccountSwitcherMod.storage().add(a);
        SessionUtil.apply(a);
        parent.showToast("Added " + name);
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, "Add Offline Account", width / 2, 30, 0xFFFFFFFF);
        g.centeredText(font, "Offline mode — won't connect to online servers.", width / 2, height / 2 - 32, 0xFF9AA3B0);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
