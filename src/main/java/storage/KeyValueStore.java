/*
 * Keeps all string settings in one in-memory table and persists it as a single record. init must
 * run first. If the combined store is absent, it copies the content of every existing record store
 * into the table under that store's name and saves; otherwise it loads the saved record. put
 * changes only memory, so callers must call save to persist, and the table is static and shared
 * through the singleton.
 */
package storage;

import app.core.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class KeyValueStore {

    private static final KeyValueStore INSTANCE = new KeyValueStore();

    public static final KeyValueStore getInstance() {
        return INSTANCE;
    }

    /**
     * Hashtable rejects null keys and values with a NullPointerException, so put must not be given
     * null.
     */
    private static final Hashtable map = new Hashtable();

    // Cannot be instantiated externally
    private KeyValueStore() {
        // NOP
    }

    public void init() {
        // Absence of the combined store triggers migration; once save has written it, later runs
        // load it instead.
        if (!RecordStoreManager.getInstance().exists("DB_Wauwwee_27")) {
            migrateFromRecordStores();
        } else {
            load();
        }
    }

    public String get(String key) {
        return getOrDefault(key, null);
    }

    public String getOrDefault(String key, String defaultValue) {
        // Returns the default only when the key is absent; a stored value is never null, because
        // Hashtable forbids null values.
        if (map.containsKey(key)) {
            return (String) map.get(key);
        }
        return defaultValue;
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    private void migrateFromRecordStores() {
        final String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return;
        }

        // Stores without a readable first record give null and are skipped. The list holds every
        // store present, and each one is imported as text.
        for (int i=0; i < names.length; ++i) {
            final String key = names[i];
            final String value = RecordStoreManager.getInstance().readString(names[i]);
            if (value != null) {
                map.put(key, value);
            }
        }

        save();
    }

    /**
     * The layout is an int entry count, then each key and value as modified UTF-8, which fails for
     * strings over 65535 encoded bytes. Write errors are logged and the remaining entries are
     * still written. The result replaces the whole stored record.
     */
    public void save() {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);

        final int size = map.size();
        try {
            dos.writeInt(size);
        } catch (IOException e) {
            Log.errorWithTrace(this, "Unable to save db (writeInt)", e);
        }

        for (final Enumeration keys=map.keys(); keys.hasMoreElements(); ) {
            final String key = (String) keys.nextElement();
            final String value = (String) map.get(key);
            try {
                dos.writeUTF(key);
                dos.writeUTF(value);
            } catch (IOException e) {
                Log.errorWithTrace(this, "Unable to save db (writeUTF)", e);
            }
        }

        final byte[] result = bos.toByteArray();
        RecordStoreManager.getInstance().writeRecord("DB_Wauwwee_27", result);
    }

    /**
     * Adds the saved entries to the table without clearing it. A failed count read leaves size at
     * 0, so nothing loads, and a failed pair read stops the loop, keeping the entries read before
     * it.
     */
    private void load() {
        final byte[] bytes = RecordStoreManager.getInstance().readRecord("DB_Wauwwee_27");
        if (bytes == null) {
            return; // unreadable: start with no stored values
        }
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

        int size = 0;
        try {
            size = dis.readInt();
        } catch (IOException e) {
            Log.errorWithTrace(this, "Unable to load db (readInt)", e);
        }

        for (int i=0; i<size; ++i) {
            String key = null;
            String value = null;
            try {
                key = dis.readUTF();
                value = dis.readUTF();
            } catch (IOException e) {
                Log.errorWithTrace(this, "Unable to load db (readUTF)", e);
                return;
            }
            map.put(key, value);
        }
    }

}
