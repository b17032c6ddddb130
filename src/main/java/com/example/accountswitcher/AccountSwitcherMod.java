/*
 * Creates the shared AccountStorage and loads it once when the client starts, then hooks every
 * screen initialisation so that only the title screen gets an extra Accounts button. The button
 * opens AccountSwitcherScreen with the title screen as its parent, and other code reaches the same
 * storage through the static storage() accessor.
 */
package com.example.accountswitcher;

import com.example.accountswitcher.auth.AccountStorage;
import com.example.accountswitcher.gui.AccountSwitcherScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint: loads the saved accounts and adds the "Accounts" button to the title screen. */
public final class AccountSwitcherMod implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("Keychain");

    /**
     * Set only in onInitializeClient, so storage() returns null until the client entrypoint has
     * run.
     */
    private static AccountStorage storage;

    public static AccountStorage storage() {
        return storage;
    }

    @Override
    public void onInitializeClient() {
        storage = new AccountStorage();
        storage.load();
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof TitleScreen)) return;
            Screens.getButtons(screen).add(Button.builder(
                    Component.literal("Accounts"),
                    b -> client.setScreen(new AccountSwitcherScreen(screen)))
                    .bounds(width - 106, 6, 100, 20).build());
        });
    }
}
