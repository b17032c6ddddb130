/*
 * UI tests for the accounts screen, driven through Game's helpers: each starts from a fresh title
 * screen, clicks buttons by label, types into the first edit box and clicks list rows. They check
 * that the screen opens and closes back to the title screen, that offline names are validated and
 * get the offline-player UUID, that a left click on a row switches the session and returns to the
 * title screen, and that a right click removes only after confirming.
 */
package com.example.accountswitcher;

import static com.example.accountswitcher.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.gui.AccountSwitcherScreen;
import com.example.accountswitcher.gui.ConfirmRemoveScreen;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountScreensTest {

    @BeforeEach
    void start() throws Exception {
        fresh();
    }

    @Test
    void titleScreenButtonOpensTheAccountsScreen() {
        click("Accounts");
        assertInstanceOf(AccountSwitcherScreen.class, mc.screen);
        assertTrue(texts().contains("Signed in as " + mc.getUser().getName()));
        assertTrue(texts().contains("No accounts saved yet."));
        mc.screen.onClose();
        assertInstanceOf(TitleScreen.class, mc.screen);
    }

    @Test
    void offlineAccountIsCheckedSavedAndUsed() {
        click("Accounts");
        click("Add Offline");
        type("ab");
        // A two-character name leaves the add button disabled.
        assertFalse(button("Add and use").active);
        type("Alex01");
        click("Add and use");

        Account saved = AccountSwitcherMod.storage().getAccounts().get(0);
        // Same derivation as SessionUtil.offlineUuid, written out so the test doesn't rely on that
        // method.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alex01".getBytes(StandardCharsets.UTF_8)), saved.uuid);
        assertEquals("Alex01", mc.getUser().getName());
        assertInstanceOf(AccountSwitcherScreen.class, mc.screen);
        assertTrue(texts().contains("Added Alex01"));
    }

    @Test
    void leftClickSwitchesToTheAccountAndPutsItFirst() {
        click("Accounts");
        addOffline("Alex01");
        addOffline("Steve_2");
        // Adding puts the newest name at row 0, so Alex01 sits at row 1; once used it moves to row
        // 0, as the later row(0, 0) confirms.
        row(1, 0);
        assertEquals("Alex01", mc.getUser().getName());
        assertInstanceOf(TitleScreen.class, mc.screen);
        click("Accounts");
        assertTrue(texts().contains("Signed in as Alex01"));
        row(0, 0);
        assertEquals("Alex01", mc.getUser().getName());
    }

    @Test
    void rightClickRemovesOnlyAfterConfirming() {
        click("Accounts");
        addOffline("Alex01");
        row(0, 1);
        assertInstanceOf(ConfirmRemoveScreen.class, mc.screen);
        // Cancel must return without touching storage.
        click("Cancel");
        assertEquals(1, AccountSwitcherMod.storage().getAccounts().size());
        row(0, 1);
        click("Remove");
        assertTrue(AccountSwitcherMod.storage().getAccounts().isEmpty());
        assertTrue(texts().contains("Removed Alex01"));
        assertTrue(texts().contains("No accounts saved yet."));
    }
}
