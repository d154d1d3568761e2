/*
 * Keeps game-wide state in static fields: mode, difficulty, score, fixed-size arrays of int
 * parameters, flags and strings addressed by index, and a Hashtable of objects keyed by integer.
 * It also reads and writes a store that holds one record. openRecordInput copies record 1 into
 * memory and returns a stream over it. openRecordOutput returns a stream into a memory buffer, and
 * nothing is written to the store until closeRecordStreams saves that buffer as record 1 and
 * closes both streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class GameSettings {

    /* Game parameters */
    private static int mode = 0;
    private static int difficulty = 5;
    
    public static int score = 0;
    public static int[] levelScores;
    public static boolean soundEnabled;
    /** The index picked in the list now shown. */
    public static int selectedIndex;

    /* Record management */
    private static String recordStoreName = null;
    /**
     * Non-null only between openRecordOutput and closeRecordStreams; closeRecordStreams uses this
     * to decide whether to save.
     */
    private static ByteArrayOutputStream recordBuffer = null;
    private static DataOutputStream recordWriter = null;
    private static DataInputStream recordReader = null;

        
    
    public static String title;
    public static String company;
    public static boolean vibrationEnabled;
    public static boolean fullScreen;
    public static String vendor;
    public static String website;
    public static String supportEmail;
    public static String region;
       
    
    private static int[] intParams;
    private static int[] flags;
    private static String[] stringParams;
    private static Hashtable objectCache;
    
    static {
        // These sizes fix the valid indices: int params 0 to 17, flags 0 to 20, and a single
        // string param at index 0. Any other index makes the accessors below throw
        // ArrayIndexOutOfBoundsException.
        intParams = new int[18];
        flags = new int[21];
        stringParams = new String[1];
        objectCache = new Hashtable();
    }
    
    public static final void setIntParam(int index, int value) {
        intParams[index] = value;
    }
    
    public static final int getIntParam(int index) {
        return intParams[index];
    }
    
    public static final void setFlag(int index, int state) {
        flags[index] = state;
    }
            
    public static final int getFlag(int index) {
        return flags[index];
    }
                
    public static final void setStringParam(int index, String value) {
        stringParams[index] = value;
    }
    
    public static final String getStringParam(int index) {
        return stringParams[index];
    }
    
    public static final void setMode(int m) {
        mode = m;
    }

    public static final int getMode() {
        return mode;
    }

    public static final void setDifficulty(int d) {
        difficulty = d;
    }

    public static final int getDifficulty() {
        return difficulty;
    }

    /**
     * Returns null if the store does not exist (it is opened without creating it) or if record 1
     * cannot be read. The reader is also kept so that closeRecordStreams can close it.
     */
    public static final DataInputStream openRecordInput(String storeName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            recordReader = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
        } catch (Exception e) {
            recordReader = null;
            // If openRecordStore itself failed, rs is still null here, and closeStore swallows the
            // resulting exception.
            closeStore(rs);
        }
        return recordReader;
    }

    /**
     * Only remembers the store name and starts a fresh buffer; calling it again before closing
     * discards the earlier buffer.
     */
    public static final DataOutputStream openRecordOutput(String storeName) {
        try {
            recordStoreName = storeName;
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
        } catch (Exception e) {
            // ignore
        }
        return recordWriter;
    }

    public static final void closeRecordStreams() {
        try {
            if (recordBuffer != null) {
                // Saving comes first; DataOutputStream writes straight into the
                // ByteArrayOutputStream, so the buffer already holds everything written.
                saveRecord();
            }
            if (recordWriter != null) {
                recordWriter.close();
                recordWriter = null;
            }
            if (recordReader != null) {
                recordReader.close();
                recordReader = null;
            }
        } catch (Exception e) {
            // ignore errors
        }
    }

    /**
     * Needs recordStoreName and recordBuffer set by openRecordOutput. The buffer is cleared before
     * the store is opened, so even a failed save is not retried on the next close.
     */
    private static void saveRecord() {
        RecordStore rs = null;
        try {
            byte[] record = recordBuffer.toByteArray();
            recordBuffer.close();
            recordBuffer = null;
            rs = RecordStore.openRecordStore(recordStoreName, true);            
            // The store keeps a single record. Record 1 is overwritten when any record exists,
            // otherwise it is added. Errors are swallowed, so a failed save is silent, but the
            // store is still closed.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            closeStore(rs);
        }
    }

    /**
     * Any failure on close is ignored, whether the store is null or already closed.
     */
    private static void closeStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
            // not open
        }
    }
    
    /**
     * Null is skipped because Hashtable rejects null values. Putting again with the same index
     * replaces the earlier object.
     */
    public static final void putCachedObject(int index, Object o) {
        if (o != null) {
            objectCache.put(new Integer(index), o);
        }
    }
}
