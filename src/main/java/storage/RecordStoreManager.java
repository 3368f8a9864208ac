/*
 * Wraps the record store API so that each named store holds one byte array in its first record.
 * Writing deletes and recreates the store, while reading opens it, fetches record 1 and closes it
 * again. Failures are logged and reported as null or ignored, not thrown.
 */
package storage;

import app.core.Log;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {

    private static final RecordStoreManager INSTANCE = new RecordStoreManager();

    public static RecordStoreManager getInstance() {
        return INSTANCE;
    }

    private RecordStoreManager() {
    }

    /**
     * Returns null when the store is missing or the read fails; the store is closed in either
     * case.
     */
    public byte[] readRecord(String recordName) {
        if (!exists(recordName)) {
            return null;
        }

        RecordStore store = null;
        byte[] bytes = null;

        try {
            store = RecordStore.openRecordStore(recordName, false);
            // Record 1 is the record that writeRecord adds to a freshly created store, since
            // record IDs in a new store start at 1.
            bytes = store.getRecord(1);
        } catch (Exception e) {
            Log.errorWithTrace(this, "Unable to get record: " + recordName, e);
        }

        closeStore(store);

        return bytes;
    }

    public void writeRecord(String recordName, byte[] value) {
        final RecordStore store;

        // Deleting first leaves the new store empty, so the added record gets ID 1 and readRecord
        // finds it.
        deleteStore(recordName);

        try {
            store = RecordStore.openRecordStore(recordName, true);
        } catch (Exception e) {
            Log.errorWithTrace(this, "Unable to open record store: " + recordName, e);
            return;
        }

        try {
            // A null value throws here and is only logged, leaving an empty store.
            store.addRecord(value, 0, value.length);
        } catch (Exception e) {
            Log.errorWithTrace(this, "Unable to add record: " + recordName, e);
        }

        closeStore(store);
    }

    /**
     * A null store is logged and skipped, and the name is fetched only for the error message.
     */
    private void closeStore(RecordStore store) {
        String name = "null";
        if (store == null) {
            Log.error(this, "close(): RecordStore is null");
            return;
        } else {
            try {
                name = store.getName();
            } catch (Exception e) {
                Log.errorWithTrace(this, "Unable to get record name", e);
            }
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            Log.errorWithTrace(this, "Unable to close record: " + name, e);
        }
    }

    private void deleteStore(String recordName) {
        if (!this.exists(recordName)) return;

        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
            Log.errorWithTrace(this, "Unable to delete record: " + recordName, e);
        }

        // Checked again because a failed delete above is only logged.
        if (this.exists(recordName)) {
            Log.error(this, "Record store still exists: " + recordName);
        }
    }

    /**
     * Scans all store names one by one; the API returns null when the suite has no stores.
     */
    public boolean exists(String recordName) {
        final String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return false;
        }
        for (int i=0; i < names.length; ++i) {
            if (names[i].equals(recordName)) {
                return true;
            }
        }
        return false;
    }

    protected String readString(String key) {
        return readStringOrDefault(key, null);
    }

    private String readStringOrDefault(String key, String defaultValue) {
        final byte[] bytes = RecordStoreManager.getInstance().readRecord(key);
        if (bytes == null) { return defaultValue; }
        // The bytes are decoded with the platform default charset.
        return new String(bytes);
    }

}
