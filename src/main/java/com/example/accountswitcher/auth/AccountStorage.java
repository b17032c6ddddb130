package com.example.accountswitcher.auth;

import com.example.accountswitcher.AccountSwitcherMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persists the saved account list to {@code <configDir>/account-switcher.json}.
 *
 * <p>File format: {@code $keychain1$<encrypted JSON>}, where the payload is
 * produced by {@link TokenCrypto}.
 *
 * <p><b>Migration.</b> Plaintext JSON files are detected on read (the file
 * content doesn't start with the prefix) and the account list is re-saved in
 * the encrypted form.
 *
 * <p><b>Corruption / decrypt failure.</b> If the file exists but can't be decrypted,
 * the storage starts with an empty list and logs a warning; accounts can be
 * re-added via the GUI.
 */
public final class AccountStorage {

    /**
     * Instants are stored as ISO-8601 strings. A null or unparseable value reads back as null, so
     * one bad timestamp does not reject the whole file.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
                @Override public void write(JsonWriter out, Instant value) throws IOException {
                    if (value == null) out.nullValue();
                    else out.value(value.toString());
                }
                @Override public Instant read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
                    try { return Instant.parse(in.nextString()); }
                    catch (DateTimeParseException e) { return null; }
                }
            })
            .create();

    private static final Type LIST_TYPE = new TypeToken<List<Account>>() {}.getType();

    /** Prefix on every encrypted file. Plaintext files without it are migrated. */
    private static final String ENC_PREFIX = "$keychain1$";

    private final Path file;
    private final List<Account> accounts = new ArrayList<>();

    public AccountStorage() {
        this.file = FabricLoader.getInstance()
                .getConfigDir().resolve("account-switcher.json");
    }

    public List<Account> getAccounts() {
        // This is a read-only view backed by the live list, so it reflects later add and remove
        // calls.
        return Collections.unmodifiableList(accounts);
    }

    public synchronized void load() {
        // The list always starts empty, so a missing, unreadable or undecryptable file leaves no
        // accounts rather than stale ones.
        accounts.clear();
        if (!Files.exists(file)) return;

        String content;
        try {
            // Trimming means surrounding whitespace neither hides the prefix nor makes a blank
            // file look non-empty.
            content = Files.readString(file).trim();
        } catch (IOException e) {
            AccountSwitcherMod.LOGGER.error("Failed to read accounts file", e);
            return;
        }
        if (content.isEmpty()) return;

        boolean needResave = false;
        final String json;
        if (content.startsWith(ENC_PREFIX)) {
            json = TokenCrypto.decrypt(content.substring(ENC_PREFIX.length()));
            if (json == null) {
                AccountSwitcherMod.LOGGER.warn(
                        "Saved accounts couldn't be decrypted on this user/machine. " +
                        "Starting fresh — re-add accounts to use them again.");
                // Returns without saving, so the undecryptable file stays on disk until the next
                // add or remove overwrites it.
                return;
            }
        } else {
            // Legacy plaintext JSON file. Read as-is, then rewrite encrypted.
            json = content;
            needResave = true;
            AccountSwitcherMod.LOGGER.info("Migrating plaintext accounts file to encrypted format.");
        }

        try {
            List<Account> loaded = GSON.fromJson(json, LIST_TYPE);
            // Gson returns null for a JSON literal null, which leaves the list empty.
            if (loaded != null) accounts.addAll(loaded);
        } catch (Exception e) {
            AccountSwitcherMod.LOGGER.error("Saved accounts JSON was malformed; starting fresh", e);
            accounts.clear();
            return;
        }

        // Every non-empty load is written back encrypted. An empty list is rewritten only when it
        // came from a plaintext file.
        if (!accounts.isEmpty()) save();
        else if (needResave) save(); // rewrite empty plaintext file encrypted
    }

    public synchronized void save() {
        try {
            // Any failure here, including encryption, is logged and swallowed. The in-memory list
            // keeps the change even if the file does not.
            String json = GSON.toJson(accounts);
            String body = ENC_PREFIX + TokenCrypto.encrypt(json);
            Files.createDirectories(file.getParent());
            Files.writeString(file, body);
        } catch (Exception e) {
            AccountSwitcherMod.LOGGER.error("Failed to save accounts", e);
        }
    }

    /** Adds (or replaces) an account, matched by UUID, then persists. */
    public synchronized void add(Account account) {
        // Entries with a null uuid are never matched, so adding such an account twice keeps both.
        // Re-adding a stored account moves it to the end.
        accounts.removeIf(a -> a.uuid != null && a.uuid.equals(account.uuid));
        accounts.add(account);
        save();
    }

    public synchronized void remove(Account account) {
        accounts.remove(account);
        save();
    }
}
