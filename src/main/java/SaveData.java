import javax.microedition.rms.RecordStore;

/**
 * One record store per name, holding a single record (id 1).
 */
public final class SaveData
{
    /**
     * Returns the stored record. An empty store gets defaultData, when given, and returns it;
     * otherwise, or when the store is missing and create is false, the result is null.
     */
    public static byte[] load(boolean create, byte[] defaultData, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, create);
            byte[] data = defaultData;
            if (store.getNumRecords() != 0) {
                data = store.getRecord(1);
            } else if (defaultData != null) {
                store.addRecord(defaultData, 0, defaultData.length);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void save(byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
