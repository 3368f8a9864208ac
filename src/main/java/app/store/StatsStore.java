/*
 * Stores one TagCounts snapshot as a single record in RecordStoreManager under a fixed key, using
 * TagCounts.writeTo to save and TagCounts.readFrom to load it back. All callers share the one
 * instance returned by getInstance.
 */
package app.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import storage.RecordStoreManager;

public final class StatsStore {
    private static final String KEY = "MADI1_Wauwwee_27";
    private static final StatsStore INSTANCE = new StatsStore();

    public static final StatsStore getInstance() {
        return INSTANCE;
    }

    private StatsStore() {
    }

    /**
     * Returns null both when no record exists and when reading or parsing throws, so callers
     * cannot tell these cases apart.
     */
    public TagCounts load() {
        try {
            if (RecordStoreManager.getInstance().exists(KEY)) {
                byte[] bytes = RecordStoreManager.getInstance().readRecord(KEY);
                return TagCounts.readFrom(new DataInputStream(new ByteArrayInputStream(bytes)));
            }
        } catch (Throwable ex) {
        }
        return null;
    }

    /**
     * Any failure, including a null countData, is caught and dropped without notice.
     */
    public void save(TagCounts countData) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            countData.writeTo(new DataOutputStream(output));
            output.flush();
            RecordStoreManager.getInstance().writeRecord(KEY, output.toByteArray());
        } catch (Throwable ex) {
            // ignore
        }
    }
}
