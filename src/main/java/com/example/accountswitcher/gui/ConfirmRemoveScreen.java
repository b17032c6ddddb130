/*
 * Asks the user to confirm removing one account that was picked on the parent switcher screen. The
 * Remove button hands the account to the parent's removeAndRefresh and then shows the parent
 * again. Cancel and Escape return to the parent without changing anything. Each frame draws a
 * framed dark box above centre with the account name and a follow-up line that depends on the
 * account type.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.auth.Account;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Confirmation modal shown before an account is removed. */
public final class ConfirmRemoveScreen extends Screen {

    private final AccountSwitcherScreen parent;
    private final Account account;

    public ConfirmRemoveScreen(AccountSwitcherScreen parent, Account account) {
        super(Component.literal("Remove account"));
        this.parent = parent;
        this.account = account;
    }

    @Override
    protected void init() {
        // The two 95 px buttons sit 28 px below centre with a 10 px gap at cx: the left one spans
        // cx-100 to cx-5 and the right one spans cx+5 to cx+100.
        int cx = width / 2;
        int cy = height / 2;
        addRenderableWidget(Button.builder(Component.literal("Remove"), b -> {
            // Removal runs before switching back, so the parent is shown only after
            // removeAndRefresh returns.
            parent.removeAndRefresh(account);
            minecraft.setScreen(parent);
        }).bounds(cx - 100, cy + 28, 95, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b ->
                minecraft.setScreen(parent)
        ).bounds(cx + 5, cy + 28, 95, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int cy = height / 2;
        int boxW = 340;
        int boxH = 90;
        int x0 = cx - boxW / 2;
        // The box is lifted 16 px above centre; for height 240 it spans y 59 to 149.
        int y0 = cy - boxH / 2 - 16;
        int x1 = cx + boxW / 2;
        int y1 = y0 + boxH;
        g.fill(x0, y0, x1, y1, 0xEE0E1218);
        // One-pixel accent lines mark the top and bottom edges of the box.
        g.fill(x0, y0, x1, y0 + 1, 0xFFE7654A);
        g.fill(x0, y1 - 1, x1, y1, 0xFFE7654A);
        g.centeredText(font, "REMOVE ACCOUNT?", cx, y0 + 14, 0xFFE7654A);
        g.centeredText(font, "\"" + account.username + "\" will be removed from Keychain.", cx, y0 + 38, 0xFFFFFFFF);
        // Microsoft accounts get a sign-in warning; every other type gets the re-add line.
        String detail = account.type == Account.Type.MICROSOFT
                ? "You'll need to sign in again to use it."
                : "You can add it back any time.";
        g.centeredText(font, detail, cx, y0 + 56, 0xFFAAAAAA);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
