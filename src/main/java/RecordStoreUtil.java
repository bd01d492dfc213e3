import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {

    public static boolean createRecordStore(String busyRS) {
        try {
            RecordStore r1;
            (r1 = RecordStore.openRecordStore(busyRS, true)).closeRecordStore();
            return true;
        } catch (Exception ex) {}
        return false;
    }

    public static boolean recordStoreExists(String storeName) {
        try {
            RecordStore r1;
            (r1 = RecordStore.openRecordStore(storeName, false)).closeRecordStore();
            return true;
        } catch (Exception ex2) {
            return false;
        }
    }

    public static int addRecord(String rsName, byte[] data) {
        int newID = -1;
        try {
            RecordStore r1;
            newID = (r1 = RecordStore.openRecordStore(rsName, false)).addRecord(data, 0, data.length);
            r1.closeRecordStore();
        } catch (Exception ex) {}
        return newID;
    }

    public static boolean setRecord(String rsName, int id, byte[] data) {
        int code = -1;
        try {
            RecordStore r1;
            (r1 = RecordStore.openRecordStore(rsName, false)).setRecord(id, data, 0, data.length);
            r1.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static int getRecordCount(String rsName) {
        try {
            RecordStore r1;
            int count = (r1 = RecordStore.openRecordStore(rsName, false)).getNumRecords();
            r1.closeRecordStore();
            return count;
        } catch (Exception ex) {
            return -1;
        }
    }

    public static byte[] readRecord(String rsName, int id) {
        try {
            RecordStore r1;
            byte[] b = new byte[(r1 = RecordStore.openRecordStore(rsName, false)).getRecordSize(id)];
            r1.getRecord(id, b, 0);
            r1.closeRecordStore();
            return b;
        } catch (Exception ex2) {
            return  new byte[] { -1 };
        }

    }

    public static DataInputStream openResource(String resourceName) {
        DataInputStream rs = null;
        try {
            final Class<?> clz = new Object().getClass();
            rs = new DataInputStream(clz.getResourceAsStream(resourceName));
        } catch (Exception ignored) {}

        return rs;
    }

}
