/*
 * Tests of the accounts file on disk, each starting from a fresh game with no file. A saved file
 * must begin with the prefix and hide names; a plaintext JSON array is read, with an unparsable
 * date becoming null, and rewritten encrypted; a file that won't decrypt yields no accounts and
 * stays unchanged; encrypted malformed JSON yields no accounts; and TokenCrypto rejects altered or
 * non-Base64 input.
 */
package com.example.accountswitcher;

import static org.junit.jupiter.api.Assertions.*;

import com.example.accountswitcher.auth.AccountStorage;
import com.example.accountswitcher.auth.TokenCrypto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountStorageTest {

    private static final Path FILE = Path.of("config", "account-switcher.json");
    private static final String PREFIX = "$keychain1$";

    @BeforeEach
    void start() throws Exception {
        Game.fresh();
    }

    /**
     * A new storage loaded from disk, as on the next start.
     */
    private static AccountStorage reloaded() {
        AccountStorage storage = new AccountStorage();
        storage.load();
        return storage;
    }

    @Test
    void accountsAreKeptEncryptedAcrossRestarts() throws Exception {
        Game.click("Accounts");
        Game.addOffline("Alex01");
        String content = Files.readString(FILE);
        assertTrue(content.startsWith(PREFIX));
        assertFalse(content.contains("Alex01"));
        assertEquals("Alex01", reloaded().getAccounts().get(0).username);
    }

    @Test
    void plaintextFileIsMigrated() throws Exception {
        Files.writeString(FILE, "[{\"type\":\"OFFLINE\",\"username\":\"Old_1\",\"lastUsedAt\":\"not a date\"}]");
        AccountStorage storage = reloaded();
        assertEquals("Old_1", storage.getAccounts().get(0).username);
        assertNull(storage.getAccounts().get(0).lastUsedAt);
        assertTrue(Files.readString(FILE).startsWith(PREFIX));
        assertFalse(Files.readString(FILE).contains("Old_1"));
    }

    @Test
    void undecryptableFileStartsEmptyAndIsLeftAlone() throws Exception {
        // Prefixed, well-formed Base64 that isn't sealed under this machine's key, so it has to
        // fail to decrypt.
        String foreign = PREFIX + Base64.getEncoder().encodeToString(new byte[64]);
        Files.writeString(FILE, foreign);
        assertTrue(reloaded().getAccounts().isEmpty());
        // The file must stay exactly as it was written.
        assertEquals(foreign, Files.readString(FILE));
    }

    @Test
    void malformedJsonStartsEmpty() throws Exception {
        Files.writeString(FILE, PREFIX + TokenCrypto.encrypt("[{\"username\": "));
        assertTrue(reloaded().getAccounts().isEmpty());
    }

    @Test
    void changedOrInvalidCiphertextDecryptsToNull() throws Exception {
        String sealed = TokenCrypto.encrypt("secret");
        assertEquals("secret", TokenCrypto.decrypt(sealed));
        char[] chars = sealed.toCharArray();
        // Character 20 carries bits 120 to 125, which fall in byte 15, past the 12-byte IV, so one
        // ciphertext byte changes and the GCM tag check fails.
        chars[20] = chars[20] == 'A' ? 'B' : 'A';
        assertNull(TokenCrypto.decrypt(new String(chars)));
        // Invalid Base64 throws inside decrypt and is also mapped to null.
        assertNull(TokenCrypto.decrypt("not base64!"));
    }
}
