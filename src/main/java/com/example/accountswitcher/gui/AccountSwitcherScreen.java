package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.auth.MicrosoftAuth;
import com.example.accountswitcher.session.SessionUtil;

import java.time.Instant;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Main Keychain screen. Scaffolding around {@link AccountListWidget}: a title
 * block on top, the list in the middle, the two add buttons at the bottom.
 */
public final class AccountSwitcherScreen extends Screen {

    /** Toast lifetime in ms. */
    private static final long TOAST_DURATION_MS = 3500L;

    private final Screen parent;
    private AccountListWidget list;
    // Set on the client thread while a refresh runs, until its session is applied; picks made
    // meanwhile are ignored, so a second refresh can't apply its session over the first.
    private boolean refreshing;

    // --- Toast --------------------------------------------------------
    // Written by showToast() and read by extractRenderState(); volatile so
    // writes from another thread are visible to the render thread.
    private volatile String toastText;
    private volatile long toastUntil;

    public AccountSwitcherScreen(Screen parent) {
        super(Component.literal("Keychain"));
        this.parent = parent;
    }

    /**
     * Shows a short green toast on this screen for
     * {@link #TOAST_DURATION_MS} ms.
     */
    public void showToast(String text) {
        this.toastText = text;
        this.toastUntil = System.currentTimeMillis() + TOAST_DURATION_MS;
    }

    @Override
    protected void init() {
        int listTop = 60;
        // The list fills the band from y = 60 to 64 px above the bottom, leaving room for the
        // buttons at height - 40.
        int listBottom = this.height - 64;

        this.list = new AccountListWidget(this, this.minecraft, this.width,
                listBottom - listTop, listTop, 38);
        // A new widget is created on every init, including after a resize, so it must be filled
        // again here.
        this.list.refresh();
        this.addRenderableWidget(this.list);

        int btnY = this.height - 40;
        this.addRenderableWidget(Button.builder(
                Component.literal("Add Online"),
                b -> this.minecraft.setScreen(new AddMicrosoftScreen(this)))
                .bounds(this.width / 2 - 154, btnY, 150, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("Add Offline"),
                b -> this.minecraft.setScreen(new OfflineAccountScreen(this)))
                .bounds(this.width / 2 + 4, btnY, 150, 20).build());
    }

    /** Called from list entries when the user picks one of them. */
    public void useAndClose(Account a) {
        if (refreshing) return;
        // lastUsedAt is set and saved before switching, so this account sorts first next time even
        // if the refresh below fails.
        a.lastUsedAt = Instant.now();
        AccountSwitcherMod.storage().add(a); // persists updated lastUsedAt
        // Only expired Microsoft accounts with a refresh token are refreshed. Everything else
        // applies the stored session directly.
        if (a.type == Account.Type.MICROSOFT && a.isExpired() && a.refreshToken != null) {
            // Refresh on a background thread to keep the GUI responsive.
            refreshing = true;
            new Thread(() -> {
                try {
                    // Progress messages are discarded, so nothing is shown while refreshing.
                    Account refreshed = MicrosoftAuth.refresh(a, msg -> {});
                    refreshed.lastUsedAt = Instant.now();
                    AccountSwitcherMod.storage().add(refreshed);
                    // Applying the session and changing screens happen on the client thread via
                    // execute(), not on this worker.
                    this.minecraft.execute(() -> {
                        refreshing = false;
                        SessionUtil.apply(refreshed);
                        this.minecraft.setScreen(parent);
                    });
                } catch (Exception ex) {
                    AccountSwitcherMod.LOGGER.error("Microsoft refresh failed; using stale token", ex);
                    // Fall back to the stored (possibly stale) token.
                    this.minecraft.execute(() -> {
                        refreshing = false;
                        SessionUtil.apply(a);
                        this.minecraft.setScreen(parent);
                    });
                }
            }, "Keychain-Refresh").start();
            // Returns at once. The screen stays open until the background thread switches it.
            return;
        }
        SessionUtil.apply(a);
        this.minecraft.setScreen(parent);
    }

    public void removeAndRefresh(Account a) {
        AccountSwitcherMod.storage().remove(a);
        // Rebuilds the rows from storage so the removed account disappears immediately.
        this.list.refresh();
        showToast("Removed " + a.username);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);

        // Title and the current session's name.
        g.centeredText(this.font, "Keychain", this.width / 2, 16, 0xFFFFFFFF);
        String current = "Signed in as " + Minecraft.getInstance().getUser().getName();
        g.centeredText(this.font, current, this.width / 2, 30, 0xFF9AA3B0);

        // Faint horizontal divider under the title block.
        g.fill(this.width / 2 - 200, 50, this.width / 2 + 200, 51, 0x33FFFFFF);

        // Toast (top-right, green tint, anchored to the screen edge).
        long now = System.currentTimeMillis();
        // The toast disappears only by timeout; nothing resets toastText.
        if (toastText != null && now < toastUntil) {
            int textW = this.font.width(toastText);
            int padding = 12;
            int boxW = textW + padding * 2;
            int boxH = 18;
            // The box is right-aligned 12 px from the edge and grows leftwards with the text. For
            // example, 100 px of text gives a 124 px box.
            int x1 = this.width - 12;
            int x0 = x1 - boxW;
            int y0 = 12;
            int y1 = y0 + boxH;
            // body
            g.fill(x0, y0, x1, y1, 0xCC_0E1A14);
            // green accent border
            g.fill(x0, y0, x1, y0 + 1, 0xFF_55D67A);
            g.fill(x0, y1 - 1, x1, y1, 0xFF_55D67A);
            g.text(this.font, toastText, x0 + padding, y0 + 5, 0xFF_55D67A);
        }

        // Empty-state hint, centred on screen when no accounts have been added
        // yet. Reads from the list's own entry count so it disappears the
        // moment a row exists.
        if (this.list != null && this.list.children().isEmpty()) {
            g.centeredText(this.font,
                    "No accounts saved yet.",
                    this.width / 2, this.height / 2 - 8, 0xFFCFD3DA);
            g.centeredText(this.font,
                    "Click \"Add Online\" or \"Add Offline\" below to begin.",
                    this.width / 2, this.height / 2 + 6, 0xFF8A93A2);
        }

        // Help text at the very bottom.
        String hint = "Click to switch  \u00B7  Right-click to remove  \u00B7  Esc to close";
        g.centeredText(this.font, hint, this.width / 2, this.height - 14, 0xFF6B7280);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        this.minecraft.setScreen(parent);
    }
}
