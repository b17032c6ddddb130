package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.auth.MicrosoftAuth;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * In-progress Microsoft login UI.
 *
 * <h2>What it does</h2>
 * <ol>
 *   <li>Background thread runs {@link MicrosoftAuth#loginWithBrowser}.</li>
 *   <li>While waiting, the screen shows a centred status panel plus
 *       "Re-open browser", "Copy URL" and "Cancel" buttons.</li>
 *   <li>On success: returns to {@link AccountSwitcherScreen} with a green
 *       "Signed in as &lt;username&gt;" toast in the top-right corner.</li>
 *   <li>On failure: stays on this screen, displays the reason and shows
 *       three extra buttons — Try again, Copy error, Use custom Azure ID….
 *       "Copy error" writes the full message (with a short header and the
 *       progress log) to the system clipboard.</li>
 * </ol>
 *
 * <p>Per-frame the panel pulses a dot animation in the waiting state.
 */
public final class AddMicrosoftScreen extends Screen {

    private enum State { RUNNING, SUCCESS, FAILED }

    private final AccountSwitcherScreen parent;
    /**
     * Set by Cancel or onClose and polled by the login flow through cancelled::get. It also keeps
     * a late success from switching screens.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Changed only by compareAndSet from RUNNING, so whichever of success or failure comes first
     * is final.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.RUNNING);
    private volatile String authUrl;
    /** Last status message — shown as the panel's status line while running. */
    private volatile String progress = "Preparing\u2026";
    /** Populated on success; shown in the welcome line. Null while the flow is still running. */
    private volatile String successName;
    /** Populated if the flow threw; shown wrapped in the failure panel. */
    private volatile String error;
    /** Every progress line the flow has emitted since the screen opened —
     *  used by the "Copy error" button to build a diagnostic blob. */
    private final List<String> log = new ArrayList<>();

    private Thread worker;
    private Button reopenButton;
    private Button retryButton;
    private Button reconfigureButton;
    private Button copyErrorButton;

    public AddMicrosoftScreen(AccountSwitcherScreen parent) {
        super(Component.literal("Sign in with Microsoft"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // -- Bottom row: open / copy / cancel (always present) --
        reopenButton = this.addRenderableWidget(Button.builder(
                Component.literal("Re-open browser"),
                b -> { if (authUrl != null) openUrl(authUrl); })
                .bounds(this.width / 2 - 154, this.height - 40, 100, 20).build());
        // init() runs again after a resize, so button state is rebuilt from the current fields
        // rather than defaults.
        reopenButton.active = authUrl != null && state.get() == State.RUNNING;

        this.addRenderableWidget(Button.builder(
                Component.literal("Copy URL"),
                b -> {
                    if (authUrl != null && minecraft != null) {
                        minecraft.keyboardHandler.setClipboard(authUrl);
                    }
                }).bounds(this.width / 2 - 50, this.height - 40, 100, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("Cancel"),
                b -> { cancelled.set(true); this.minecraft.setScreen(parent); })
                .bounds(this.width / 2 + 54, this.height - 40, 100, 20).build());

        // -- Failure-mode buttons (hidden until the flow errors out). --------
        retryButton = this.addRenderableWidget(Button.builder(
                Component.literal("Try again"),
                b -> this.minecraft.setScreen(new AddMicrosoftScreen(parent)))
                .bounds(this.width / 2 - 154, this.height - 64, 100, 20).build());

        copyErrorButton = this.addRenderableWidget(Button.builder(
                Component.literal("Copy error"),
                b -> {
                    // Does nothing until an error has been recorded.
                    if (error != null && minecraft != null) {
                        StringBuilder sb = new StringBuilder("Keychain — sign-in error\n\n");
                        sb.append(error).append("\n\nLog:\n");
                        // Locks the same list the worker thread appends to.
                        synchronized (log) {
                            for (String s : log) sb.append("• ").append(s).append('\n');
                        }
                        minecraft.keyboardHandler.setClipboard(sb.toString());
                    }
                }).bounds(this.width / 2 - 50, this.height - 64, 100, 20).build());

        reconfigureButton = this.addRenderableWidget(Button.builder(
                Component.literal("Use custom Azure ID…"),
                b -> this.minecraft.setScreen(new AzureSetupScreen(parent, true)))
                .bounds(this.width / 2 + 54, this.height - 64, 100, 20).build());

        // The failure buttons are shown only in FAILED, also when init() reruns after the failure.
        boolean failed = state.get() == State.FAILED;
        retryButton.visible         = failed;
        copyErrorButton.visible     = failed;
        reconfigureButton.visible   = failed;

        // The worker field survives re-init, so a resize does not start a second login.
        if (worker == null) {
            worker = new Thread(this::doFlow, "Keychain-MSLogin");
            // A daemon thread, so a login still waiting on the browser does not keep the JVM
            // running at exit.
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void doFlow() {
        final Account account;
        try {
            account = MicrosoftAuth.loginWithBrowser(
                    url -> {
                        // The URL is stored first so Re-open and Copy URL have it as soon as the
                        // button enables.
                        authUrl = url;
                        if (minecraft != null) {
                            // Widget changes are posted to the client thread. The state check
                            // keeps Re-open disabled if the flow has already failed.
                            minecraft.execute(() -> {
                                if (reopenButton != null && state.get() == State.RUNNING) {
                                    reopenButton.active = true;
                                }
                            });
                        }
                    },
                    msg -> {
                        progress = msg;
                        synchronized (log) { log.add(msg); }
                    },
                    cancelled::get
            );
        } catch (Throwable ex) {
            // A cancelled flow ends silently, with no log entry and no failure panel.
            if (cancelled.get()) return;
            AccountSwitcherMod.LOGGER.error("Microsoft login failed", ex);
            if (state.compareAndSet(State.RUNNING, State.FAILED)) {
                // Exceptions without a message still show a reason.
                error = ex.getMessage() != null ? ex.getMessage() : "Login failed.";
                progress = error;
                if (minecraft != null) {
                    minecraft.execute(this::showFailureButtons);
                }
            }
            return;
        }

        // A save failure is logged but does not turn the sign-in into a failure.
        try {
            account.lastUsedAt = Instant.now();
            AccountSwitcherMod.storage().add(account);
        } catch (Throwable ex) {
            AccountSwitcherMod.LOGGER.warn("Saving account failed but sign-in succeeded", ex);
        }

        // Only the failure path changes state, and it has returned, so this moves RUNNING to
        // SUCCESS.
        state.compareAndSet(State.RUNNING, State.SUCCESS);
        successName = account.username;
        progress = "Signed in as " + account.username + ".";

        // If cancelled, the account is still saved, but there is no toast and no screen switch.
        if (minecraft != null && !cancelled.get()) {
            minecraft.execute(() -> {
                parent.showToast("Signed in as " + account.username);
                minecraft.setScreen(parent);
            });
        }
    }

    /**
     * Runs on the client thread. The null checks cover a failure that arrives before init() has
     * created the buttons.
     */
    private void showFailureButtons() {
        if (retryButton       != null) retryButton.visible       = true;
        if (copyErrorButton   != null) copyErrorButton.visible   = true;
        if (reconfigureButton != null) reconfigureButton.visible = true;
        // Re-open stays disabled once failed; init() applies the same rule.
        if (reopenButton != null) reopenButton.active = false;
    }

    private void openUrl(String url) {
        try {
            // A failure to open the browser is only logged, and Copy URL remains usable.
            Util.getPlatform().openUri(URI.create(url));
        } catch (Throwable t) {
            AccountSwitcherMod.LOGGER.warn("openUri failed", t);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);

        // Headline at the top.
        g.centeredText(this.font, "Sign in with Microsoft", this.width / 2, 22, 0xFFFFFFFF);

        // -- Central status panel --------------------------------------------
        int cx = this.width / 2;
        int cy = 78;
        int boxW = 360;
        int boxH = 92;
        int x0 = cx - boxW / 2;
        int y0 = cy - boxH / 2;
        int x1 = cx + boxW / 2;
        int y1 = cy + boxH / 2;

        State s = state.get();
        int accent;
        String headline;
        switch (s) {
            case SUCCESS -> { accent = 0xFF_55D67A; headline = "SIGNED IN"; }
            case FAILED  -> { accent = 0xFF_E7654A; headline = "SIGN-IN FAILED"; }
            default      -> { accent = 0xFF_5BACFF; headline = "SIGNING IN"; }
        }

        // Translucent panel body
        g.fill(x0, y0, x1, y1, 0xCC_0E1218);
        // Coloured top + bottom rules
        g.fill(x0, y0,         x1, y0 + 1, accent);
        g.fill(x0, y1 - 1,     x1, y1,     accent);

        // Headline at the top of the panel, centred, in accent colour
        g.centeredText(this.font, headline, cx, y0 + 12, accent);

        switch (s) {
            case SUCCESS -> {
                String name = successName != null ? successName : "your account";
                g.centeredText(this.font, "Welcome back, " + name + "!", cx, y0 + 36, 0xFF_FFFFFF);
                g.centeredText(this.font, "Returning to the account list\u2026", cx, y0 + 56, 0xFF_CFD3DA);
            }
            case FAILED -> {
                // Wrap the error into up to 4 lines that fit the panel width.
                int max = boxW - 24;
                String remaining = error != null ? error : "Login failed.";
                int line = 0;
                while (!remaining.isEmpty() && line < 4) {
                    // n is at least 1, so every pass consumes a character and the loop ends.
                    int n = maxCharsForWidth(remaining, max);
                    String chunk = remaining.substring(0, Math.min(n, remaining.length()));
                    g.centeredText(this.font, chunk, cx,
                            y0 + 32 + line * 12, 0xFF_E7B65A);
                    remaining = remaining.substring(chunk.length());
                    line++;
                }
            }
            default -> {
                // Animated dot loader + status line
                int dots = (int) ((System.currentTimeMillis() / 350L) % 4);
                String pip = "\u2022  ".repeat(Math.max(1, dots));
                g.centeredText(this.font, pip, cx, y0 + 30, accent);
                g.centeredText(this.font, progress, cx, y0 + 50, 0xFF_CFD3DA);
                g.centeredText(this.font,
                        "Use the browser tab that just opened.",
                        cx, y0 + 68, 0xFF_8A93A2);
            }
        }
    }

    /** Returns how many leading characters of {@code s} fit in {@code maxPx} pixels
     *  of the current font (at least 1 if the first character alone overflows).
     *  Used to break long error messages into panel-width rows.
     *
     *  <p>Measures each character as a single-char string. */
    private int maxCharsForWidth(String s, int maxPx) {
        int width = 0;
        int i = 0;
        for (; i < s.length(); i++) {
            int cw = this.font.width(String.valueOf(s.charAt(i)));
            // Returns at least 1 so that a character wider than maxPx still advances the wrap
            // loop.
            if (width + cw > maxPx) return Math.max(1, i);
            width += cw;
        }
        return i;
    }

    @Override
    public void onClose() {
        // Esc cancels the background flow the same way the Cancel button does.
        cancelled.set(true);
        this.minecraft.setScreen(parent);
    }
}
