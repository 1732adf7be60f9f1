/*
 * Keeps string preferences in a static in-memory table that is filled from the "prefs" record
 * store on the first get or put. Every value goes into values, and only values put with persist
 * also go into persistent. save writes only that second table as a single record, so non-persisted
 * values last only while the program runs. All public methods are synchronized on the class, which
 * also guards the lazy load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas preferences. Values put with persist set are written by save() to the "prefs" record
 * store as one record of key/value pairs, and read back on first use after a restart.
 */
public final class Prefs {
    /**
     * Null until load runs; after that it holds every key, whether loaded or put.
     */
    private static Hashtable values;
    /**
     * The pairs that save writes. load copies every stored pair in here, so a save after a restart
     * keeps the earlier persisted values.
     */
    private static final Hashtable persistent = new Hashtable();

    private Prefs() {
    }

    public static synchronized String get(String key, String defaultValue) {
        String value = (String) load().get(key);
        return value == null ? defaultValue : value;
    }

    public static synchronized void put(String key, String value, boolean persist) {
        load().put(key, value);
        if (persist) {
            persistent.put(key, value);
        }
    }

    public static synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Each pair is written as the key and then the value, both as length-prefixed UTF
            // strings. This is the layout load reads back.
            for (Enumeration keys = persistent.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                output.writeUTF(key);
                output.writeUTF((String) persistent.get(key));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("prefs", true);
            try {
                // Only record id 1 is used. The first save adds it, since a new store's first
                // record id is 1, and later saves overwrite it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // Closed in finally, so a failed add or set does not leave the store open; the
                // failure still surfaces as AppException.
                store.closeRecordStore();
            }
        } catch (IOException e) {
            throw new AppException(e.getMessage());
        } catch (RecordStoreException e) {
            throw new AppException(e.getMessage());
        }
    }

    private static Hashtable load() {
        if (values == null) {
            values = new Hashtable();
            try {
                RecordStore store = RecordStore.openRecordStore("prefs", true);
                try {
                    if (store.getNumRecords() > 0) {
                        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                        // Reads pairs until the record's bytes are used up; on a byte array
                        // stream, available() counts the bytes left.
                        while (input.available() > 0) {
                            String key = input.readUTF();
                            String value = input.readUTF();
                            values.put(key, value);
                            persistent.put(key, value);
                        }
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (IOException e) {
                throw new AppException(e.getMessage());
            } catch (RecordStoreException e) {
                throw new AppException(e.getMessage());
            }
        }
        return values;
    }
}
