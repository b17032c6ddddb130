package com.example.accountswitcher.session;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** Switches the game's session user. */
public final class SessionUtil {

    private SessionUtil() {}

    /** The UUID the game gives an offline player of this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the session user with this account. The game has no setter, so the field is set directly. */
    public static void apply(Account account) {
        User user = new User(account.username, account.uuid, account.accessToken, Optional.ofNullable(account.xuid));
        try {
            Field field = Minecraft.class.getDeclaredField("user");
            field.setAccessible(true);
            field.set(Minecraft.getInstance(), user);
            AccountSwitcherMod.LOGGER.info("Session switched to {}", account.username);
        } catch (ReflectiveOperationException | RuntimeException e) {
            AccountSwitcherMod.LOGGER.error("Couldn't switch the session to " + account.username, e);
        }
    }
}
