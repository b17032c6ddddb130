/*
 * End-to-end tests of Microsoft sign-in against the SignInServices started by Game, each beginning
 * with a saved client ID on the accounts screen. openSignIn clicks Add Online and waits until a
 * new URI is opened, then SignInServices.browse answers it for a player, or with a denial for
 * null. The tests cover a saved account, failures shown with Try again and Copy error, a forged
 * state, a missing profile, setting the client ID through AzureSetupScreen, refreshing an expired
 * account when it is used, ignoring a second pick during a refresh, and falling back to the stored
 * token when the refresh is refused.
 */
package com.example.accountswitcher;

import static com.example.accountswitcher.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.auth.MicrosoftAuth;
import com.example.accountswitcher.gui.AccountSwitcherScreen;
import com.example.accountswitcher.gui.AddMicrosoftScreen;
import com.example.accountswitcher.gui.AzureSetupScreen;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.util.Util;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.SignInServices;

class MicrosoftSignInTest {

    /**
     * GUID-shaped, so it would also pass the setup screen's check.
     */
    private static final String CLIENT_ID = "11111111-2222-3333-4444-555555555555";

    @BeforeEach
    void start() throws Exception {
        fresh();
        MicrosoftAuth.saveClientId(CLIENT_ID);
        click("Accounts");
    }

    /** Clicks "Add Online" and waits until the browser is opened at the new sign-in. */
    private static URI openSignIn() throws InterruptedException {
        URI before = Util.getPlatform().lastOpened();
        click("Add Online");
        // Compared by reference with the value before the click, so only a newly opened URI ends
        // the wait.
        await(() -> Util.getPlatform().lastOpened() != before);
        return Util.getPlatform().lastOpened();
    }

    private static void awaitFailure(String reason) throws InterruptedException {
        await(() -> button("Try again").visible);
        assertTrue(texts().contains("SIGN-IN FAILED"));
        // Joined so the reason is found even when the message is drawn over several lines.
        assertTrue(String.join("", texts()).contains(reason), texts().toString());
        // A failed sign-in must not add an account.
        assertTrue(AccountSwitcherMod.storage().getAccounts().isEmpty());
    }

    private static Account signIn(String player) throws Exception {
        openSignIn();
        SignInServices.browse(player);
        await(() -> mc.screen instanceof AccountSwitcherScreen);
        // The new account is expected at row 0 of the saved list.
        return AccountSwitcherMod.storage().getAccounts().get(0);
    }

    @Test
    void signInSavesTheMicrosoftAccount() throws Exception {
        Account account = signIn("Alex01");
        assertEquals(Account.Type.MICROSOFT, account.type);
        assertEquals("Alex01", account.username);
        assertEquals(SignInServices.uuid("Alex01"), account.uuid);
        assertNotNull(account.refreshToken);
        assertNotNull(account.xuid);
        assertFalse(account.isExpired());
        assertTrue(texts().contains("Signed in as Alex01"));
    }

    @Test
    void signInDeniedInTheBrowserShowsTheReason() throws Exception {
        openSignIn();
        SignInServices.browse(null);
        awaitFailure("denied");
        click("Copy error");
        assertTrue(mc.keyboardHandler.getClipboard().contains("denied"));
        // The copied error carries the progress log as well as the reason.
        assertTrue(mc.keyboardHandler.getClipboard().contains("Waiting for the sign-in"));
    }

    @Test
    void replyWithAnotherStateIsRefused() throws Exception {
        String query = openSignIn().getRawQuery();
        // Pulls redirect_uri out of the opened authorize URL and decodes it, then calls the
        // callback directly with a state that doesn't match.
        String redirect = URLDecoder.decode(query.replaceAll(".*redirect_uri=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(redirect + "?code=x&state=forged")).build(),
                HttpResponse.BodyHandlers.discarding());
        awaitFailure("state mismatch");
    }

    @Test
    void accountWithoutMinecraftProfileIsRefused() throws Exception {
        services.withoutProfile.add("NoGame");
        openSignIn();
        SignInServices.browse("NoGame");
        awaitFailure("no Minecraft profile");
    }

    @Test
    void customClientIdIsRequiredSavedAndUsed() throws Exception {
        // Resets again, which deletes the client ID saved in start().
        Game.fresh(); // no client ID saved
        click("Accounts");
        click("Add Online");
        awaitFailure("No Azure client ID");
        click("Use custom Azure ID\u2026");
        assertInstanceOf(AzureSetupScreen.class, mc.screen);
        type("not-a-guid");
        assertFalse(button("Save").active);
        String id = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";
        type(id);
        URI before = Util.getPlatform().lastOpened();
        click("Save");
        assertInstanceOf(AddMicrosoftScreen.class, mc.screen);
        await(() -> Util.getPlatform().lastOpened() != before);
        // The authorize URL built after Save carries the newly saved ID.
        assertTrue(Util.getPlatform().lastOpened().getRawQuery().contains("client_id=" + id));
        click("Cancel");
        assertInstanceOf(AccountSwitcherScreen.class, mc.screen);
    }

    @Test
    void expiredAccountIsRefreshedWhenUsed() throws Exception {
        Account account = signIn("Alex01");
        String oldToken = account.accessToken;
        // Backdating expiry by two minutes marks the account expired, so picking it goes through a
        // refresh first.
        account.expiresAt = Instant.now().minusSeconds(120);
        row(0, 0);
        await(() -> mc.screen instanceof TitleScreen);
        Account refreshed = AccountSwitcherMod.storage().getAccounts().get(0);
        assertNotEquals(oldToken, refreshed.accessToken);
        assertEquals(refreshed.accessToken, mc.getUser().getAccessToken());
        assertFalse(refreshed.isExpired());
    }

    private static boolean refreshRunning() {
        // A refresh counts as running while a live thread has this name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Keychain-Refresh"));
    }

    @Test
    void secondPickWhileRefreshingIsIgnored() throws Exception {
        signIn("Alex01").expiresAt = Instant.now().minusSeconds(120);
        row(0, 0);
        while (refreshRunning()) Thread.sleep(20); // refreshed; its switch is still queued
        String refreshed = AccountSwitcherMod.storage().getAccounts().get(0).accessToken;
        // This pick arrives while the first switch is still queued; afterward the session and
        // storage must both hold the refreshed token.
        row(0, 0);
        await(() -> !refreshRunning() && mc.screen instanceof TitleScreen);
        mc.runTasks();
        assertEquals(refreshed, mc.getUser().getAccessToken());
        assertEquals(refreshed, AccountSwitcherMod.storage().getAccounts().get(0).accessToken);
    }

    @Test
    void refusedRefreshAppliesTheStoredToken() throws Exception {
        Account account = signIn("Alex01");
        account.expiresAt = Instant.now().minusSeconds(120);
        // A refresh token the services refuse, so the refresh fails and the account's existing
        // access token is applied anyway.
        account.refreshToken = "refresh-not-issued";
        row(0, 0);
        await(() -> mc.screen instanceof TitleScreen);
        assertEquals(account.accessToken, mc.getUser().getAccessToken());
        assertEquals("Alex01", mc.getUser().getName());
    }
}
