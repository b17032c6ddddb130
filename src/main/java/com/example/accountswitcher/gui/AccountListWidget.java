package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Vertical list of saved accounts with custom-rendered rows.
 *
 * <h2>Row layout</h2>
 * <pre>
 * [ M ]  Alex01                              ● ACTIVE
 *        Microsoft · Used 2h ago
 * </pre>
 */
public final class AccountListWidget extends ObjectSelectionList<AccountListWidget.Entry> {

    final AccountSwitcherScreen parent;

    public AccountListWidget(
            AccountSwitcherScreen parent,
            Minecraft mc,
            int width,
            int height,
            int y,
            int itemHeight
    ) {
        super(mc, width, height, y, itemHeight);
        this.parent = parent;
    }

    /** Re-reads {@link AccountStorage} into the list. Call after add/remove. */
    public void refresh() {
        clearEntries();
        // Copies the read-only view so it can be sorted.
        List<Account> sorted = new ArrayList<>(AccountSwitcherMod.storage().getAccounts());
        // Most-recently-used first; nulls (never used) sort last.
        sorted.sort(Comparator.<Account, Instant>comparing(
                a -> a.lastUsedAt != null ? a.lastUsedAt : Instant.EPOCH,
                Comparator.reverseOrder()));
        for (Account a : sorted) addEntry(new Entry(a));
    }

    @Override
    public int getRowWidth() {
        // Rows are at most 400 px wide and leave 20 px on each side on narrower screens. For
        // example, a width of 300 gives 260.
        return Math.min(this.width - 40, 400);
    }

    /**
     * Human-friendly relative timestamp — "just now", "12m ago", "3h ago",
     * "2d ago", "5mo ago", "2y ago". Returns {@code null} when {@code t} is null
     * (account has never been used yet).
     */
    static String formatRelative(Instant t) {
        if (t == null) return null;
        // Clamped at zero so a timestamp in the future shows as "just now".
        long secs = Math.max(0, Duration.between(t, Instant.now()).getSeconds());
        if (secs < 60) return "just now";
        // Integer division truncates, so 150 s shows as "2m ago" and 7199 s as "1h ago".
        if (secs < 3600) return (secs / 60) + "m ago";
        if (secs < 86400) return (secs / 3600) + "h ago";
        long days = secs / 86400;
        if (days < 30) return days + "d ago";
        // Months and years are approximated as 30 and 365 days. For example, 45 days gives
        // "1mo ago" and 400 days gives "1y ago".
        if (days < 365) return (days / 30) + "mo ago";
        return (days / 365) + "y ago";
    }

    /** A row in the list. Non-static inner so it can reference the parent screen. */
    public final class Entry extends ObjectSelectionList.Entry<Entry> {

        public final Account account;

        Entry(Account account) {
            this.account = account;
        }

        @Override
        public Component getNarration() {
            return Component.literal(account.username);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            int btn = event.button();
            // Button 1 is the right mouse button and 0 the left. Any other button falls through to
            // the default handling.
            if (btn == 1) { // right-click → remove
                // Removal goes through a confirmation screen instead of deleting at once.
                Minecraft.getInstance().setScreen(new ConfirmRemoveScreen(parent, account));
                return true;
            }
            if (btn == 0) { // left-click → use and close
                parent.useAndClose(account);
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float dt) {
            Minecraft mc = Minecraft.getInstance();
            int x = this.getContentX();
            int y = this.getContentY();
            int w = this.getContentWidth();
            int h = this.getContentHeight();

            // Active means the username equals the current session's name. Two saved accounts with
            // the same name both show as active.
            boolean isActive = mc.getUser().getName().equals(account.username);

            // ---- card background, hover-coloured ----
            int cardBg = hovered ? 0x66_303B4F : 0x66_161A24;
            g.fill(x, y, x + w, y + h, cardBg);

            // 1px outline (active = green, hover = blue, else dim border)
            int border = isActive ? 0xFF_55D67A
                    : hovered ? 0xFF_5BACFF : 0x44_FFFFFF;
            // Four 1 px strips along the edges form the outline, drawn over the card.
            g.fill(x, y, x + w, y + 1, border);
            g.fill(x, y + h - 1, x + w, y + h, border);
            g.fill(x, y, x + 1, y + h, border);
            g.fill(x + w - 1, y, x + w, y + h, border);

            // ---- avatar tile ----
            int tileSize = h - 8;
            // The tile is square, h - 8 px, so it leaves a 4 px margin above and below inside the
            // row.
            int tileX = x + 4;
            int tileY = y + 4;
            int tileFill = account.type == Account.Type.MICROSOFT ? 0xFF_1C66B8 : 0xFF_505868;
            g.fill(tileX, tileY, tileX + tileSize, tileY + tileSize, tileFill);
            // brighter inner top to fake a gradient
            g.fill(tileX, tileY, tileX + tileSize, tileY + 1, 0x33FFFFFF);
            String letter = account.type == Account.Type.MICROSOFT ? "M" : "O";
            int letterW = mc.font.width(letter);
            // Centres the letter horizontally by measured width, and vertically by treating the
            // glyph as 8 px tall.
            g.text(mc.font, letter,
                    tileX + (tileSize - letterW) / 2,
                    tileY + (tileSize - 8) / 2,
                    0xFFFFFFFF);

            // ---- text ----
            int textX = tileX + tileSize + 10;
            g.text(mc.font, account.username, textX, y + 7, 0xFFFFFFFF);

            // Sub line: type + (expired) + last-used relative
            StringBuilder sub = new StringBuilder(account.type == Account.Type.MICROSOFT
                    ? "Microsoft" : "Offline");
            int subColor = 0xFF_9AA3B0;
            // Offline accounts never show the expired note, whatever their expiresAt.
            if (account.type == Account.Type.MICROSOFT && account.isExpired()) {
                sub.append("  \u00B7  expired (refreshes on use)");
                subColor = 0xFF_E7B65A;
            }
            String used = formatRelative(account.lastUsedAt);
            // Never-used accounts, with a null lastUsedAt, omit the "Used" part.
            if (used != null) sub.append("  \u00B7  Used ").append(used);
            g.text(mc.font, sub.toString(), textX, y + 21, subColor);

            // ---- ACTIVE badge on the right ----
            if (isActive) {
                String active = "\u25CF ACTIVE";
                int aw = mc.font.width(active);
                // Right-aligned with a 10 px margin, at y + 14, between the two text lines at
                // y + 7 and y + 21.
                g.text(mc.font, active, x + w - aw - 10, y + 14, 0xFF_55D67A);
            }
        }
    }
}
