package com.example.accountswitcher.auth;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** A persisted account. Microsoft accounts carry tokens; offline accounts only a username. */
public final class Account {

    public enum Type { MICROSOFT, OFFLINE }

    public Type type = Type.OFFLINE;
    public String username = "";
    public UUID uuid;

    // Microsoft-only fields:
    public String accessToken = "";
    public String refreshToken;
    public String xuid;
    public Instant expiresAt;

    /** Updated whenever the account is selected. */
    public Instant lastUsedAt;

    /** True if a Microsoft access token is past (or within a minute of) its expiry. */
    public boolean isExpired() {
        // Treats the token as expired 60 seconds early, so one about to lapse is refreshed before
        // use. A null expiresAt, as on offline accounts, never counts as expired.
        return expiresAt != null && Instant.now().isAfter(expiresAt.minusSeconds(60));
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores type and tokens and compares only uuid and username.
        // AccountStorage.remove relies on this to find the stored copy.
        return o instanceof Account a
                && Objects.equals(uuid, a.uuid)
                && Objects.equals(username, a.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, username);
    }
}
