/*
 * Wraps the MIDP record store API in static helpers that each open a store, do one operation and
 * close it, reporting failure through the return value instead of an exception: false, -1 as an id
 * or count, or the one-element array {-1} from readRecord. Apart from createRecordStore, each
 * opens without creating, so the store must already exist.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {

    /**
     * Opening with create true makes the store when it is absent, so true means it exists
     * afterwards.
     */
    public static boolean createRecordStore(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, true).closeRecordStore();
            return true;
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Opening with create false throws when the store is absent, which comes back as false.
     */
    public static boolean recordStoreExists(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
            return true;
        } catch (Exception ex2) {
            return false;
        }
    }

    public static int addRecord(String rsName, byte[] data) {
        int newID = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(rsName, false);
            newID = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {}
        return newID;
    }

    public static boolean setRecord(String rsName, int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(rsName, false);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static int getRecordCount(String rsName) {
        try {
            RecordStore store = RecordStore.openRecordStore(rsName, false);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (Exception ex) {
            return -1;
        }
    }

    public static byte[] readRecord(String rsName, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(rsName, false);
            byte[] b = new byte[store.getRecordSize(id)];
            store.getRecord(id, b, 0);
            store.closeRecordStore();
            return b;
        } catch (Exception ex2) {
            return  new byte[] { -1 };
        }

    }

    public static DataInputStream openResource(String resourceName) {
        DataInputStream rs = null;
        try {
            // The resource is looked up through the class of a plain Object; any exception leaves
            // the result null.
            final Class<?> clz = new Object().getClass();
            rs = new DataInputStream(clz.getResourceAsStream(resourceName));
        } catch (Exception ignored) {}

        return rs;
    }

}
