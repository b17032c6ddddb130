/*
 * Lets the user enter the Azure client ID used by Microsoft sign-in, prefilled with the saved
 * value. Save stays disabled until the trimmed text has the GUID form, then writes the ID through
 * MicrosoftAuth.saveClientId and either returns to the accounts screen or opens AddMicrosoftScreen
 * to start a sign-in at once, depending on how the screen was opened. Cancel and closing both go
 * back to the parent without saving.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.MicrosoftAuth;

import java.io.IOException;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Small modal: enter the Azure application (client) ID that Microsoft sign-in uses. */
public final class AzureSetupScreen extends Screen {

    /** An Azure client ID is a GUID. */
    private static final Pattern CLIENT_ID = Pattern.compile(
            "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
    /**
     * The accounts screen to return to, also handed to AddMicrosoftScreen when a sign-in follows
     * the save.
     */
    private final AccountSwitcherScreen parent;
    /** When true, Save goes straight on to a new sign-in. */
    private final boolean signInAfterSave;
    private EditBox idField;
    private Button saveButton;

    public AzureSetupScreen(AccountSwitcherScreen parent, boolean signInAfterSave) {
        super(Component.literal("Azure Client ID"));
        this.parent = parent;
        this.signInAfterSave = signInAfterSave;
    }

    @Override
    protected void init() {
        idField = new EditBox(font, width / 2 - 120, height / 2 - 6, 240, 20, Component.literal("Client ID"));
        // 36 is exactly the length of a dashed GUID, the only form Save accepts.
        idField.setMaxLength(36);
        idField.setHint(Component.literal("00000000-0000-0000-0000-000000000000"));
        String current = MicrosoftAuth.clientId();
        if (current != null) idField.setValue(current);
        // Rechecks the Save button on every edit.
        idField.setResponder(s -> updateButton());
        addRenderableWidget(idField);
        setInitialFocus(idField);

        saveButton = addRenderableWidget(Button.builder(Component.literal("Save"), b -> save())
                .bounds(width / 2 - 100, height / 2 + 28, 95, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> minecraft.setScreen(parent))
                .bounds(width / 2 + 5, height / 2 + 28, 95, 20).build());
        // The responder is attached after the prefill, so this first check has to be made by hand,
        // once saveButton exists.
        updateButton();
    }

    private void updateButton() {
        // Surrounding whitespace is ignored here and in save, so a pasted ID with a trailing space
        // is still accepted.
        saveButton.active = CLIENT_ID.matcher(idField.getValue().trim()).matches();
    }

    private void save() {
        try {
            MicrosoftAuth.saveClientId(idField.getValue().trim());
        } catch (IOException e) {
            AccountSwitcherMod.LOGGER.error("Failed to save the Azure client ID", e);
        }
        // signInAfterSave decides between starting a sign-in and returning to the list.
        minecraft.setScreen(signInAfterSave ? new AddMicrosoftScreen(parent) : parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, "Use custom Azure ID", width / 2, 30, 0xFFFFFFFF);
        g.centeredText(font, "Register an Azure app for personal Microsoft accounts with the redirect http://localhost,",
                width / 2, height / 2 - 40, 0xFF9AA3B0);
        g.centeredText(font, "then paste its Application (client) ID here.", width / 2, height / 2 - 28, 0xFF9AA3B0);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
