/*
 * Keeps the application's settings as key/value records in the store named "settings". The
 * constructor loads them all, and each setter writes its record back. The constructor walks the
 * store with a cursor and keeps one record per key, deleting earlier duplicates. It then parses
 * the known keys into typed fields; other keys stay in the store but are ignored. Setters go
 * through saveSetting, which writes only when the text changes. readRecord and writeRecord define
 * the tagged byte layout of one record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class AppSettings
  extends RecordCodecBase {
    public AppSettings() throws AppException {
        super("settings");
        RecordCursor cursor = this.openCursor();
        Hashtable settings = new Hashtable();
        while (cursor.hasMore()) {
            KeyValue kv = (KeyValue)cursor.nextRecord();
            // drop an earlier duplicate of the same key
            if (settings.containsKey(kv.getKey())) {
                // The record seen first for a key is deleted, so only the last one read for each
                // key stays in the store. The fields also end up with that later value, since the
                // parsing below runs for every record.
                delete((KeyValue)settings.get(kv.getKey()));
            }
            settings.put(kv.getKey(), kv);
            
            if (kv.getKey().equals("hostiryItems")) {
                // A value that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException out of the constructor; the same holds for every integer
                // key below.
                this.historyItemCount = Integer.parseInt(kv.getValue());
            } else
            if (kv.getKey().equals("imei")) {
                this.imei = kv.getValue();
            } else
            if (kv.getKey().equals("login")) {
                this.login = kv.getValue();
            } else
            if (kv.getKey().equals("pmac")) {
                this.pmac = kv.getValue();
            } else
            if (kv.getKey().equals("password.field.nums")) {
		// Compared after upper-casing, so "y" or "Y" give true and any other text gives false.
		this.passwordFieldNums =
			Base64Util.defaultIfNull(kv.getValue(), "")
				.toUpperCase().equals("Y");
            } else
            if (kv.getKey().equals("products.version")) {
                this.productsVersion = Integer.parseInt(kv.getValue());
            } else
            if (kv.getKey().equals("products.metadata.version")) {
                this.productsMetadataVersion = Integer.parseInt(kv.getValue());
            } else
            if (kv.getKey().equals("images.metadata.version")) {
                this.imagesMetadataVersion = Integer.parseInt(kv.getValue());
            } else
            if (kv.getKey().equals("important.fields.style")) {
                this.importantFieldsStyle = Integer.parseInt(kv.getValue());
            } else
            if (kv.getKey().equals("authorized")) {
                // Case-insensitive, so "TRUE" or "True" give true and anything else gives false.
                this.authorized = "true".equals(kv.getValue().toLowerCase());
            } else
            if (kv.getKey().equals("private.key")) {
                // The stored text is the Base64 form written by setPrivateKey, turned back into
                // bytes here.
                this.privateKey =
                    Base64Util.decodeBase64(kv.getValue());
            } else
            if (kv.getKey().equals("store.trans.history")) {
                // Like the password flag, "y" or "Y" mean true after upper-casing, and anything
                // else means false.
                this.storeTransHistory =
                    "Y".equals(
                         Base64Util.defaultIfNull(
                              kv.getValue().toUpperCase(), ""
                         )
                    );
            }
        }
    }
    
    /**
     * Every record in this store is a KeyValue; readRecord and writeRecord cast entries to it, so
     * this must return that type.
     */
    protected final Ranked newRecord() {
        return new KeyValue();
    }
    
    /**
     * Only 1 and 2 are valid styles; setImportantFieldsStyle and getImportantFieldsStyle turn any
     * other value into 0.
     */
    public static final int
      IMPORTANT_FIELDS_STYLE_SIMPLE = 1;

    public static final int
      IMPORTANT_FIELDS_STYLE_HEADER = 2;

    /**
     * These defaults stay in effect when the store has no record for the key, e.g. 20 history
     * items.
     */
    private int historyItemCount = 20;

    private int productsVersion = 0;
    
    private int productsMetadataVersion = 0;

    private int imagesMetadataVersion = 0;

    private boolean
      passwordFieldNums = true;
  
    private String imei = "";
    private String login = "";

    private String pmac = "";

    private int importantFieldsStyle = 0;

    private boolean authorized = false;

    private byte[] privateKey = new byte[0];

    private boolean storeTransHistory = true;

    public final int getHistoryItemCount() {
        return this.historyItemCount;
    }
    
    public final void setHistoryItemCount(final int value) {
        this.saveSetting("hostiryItems", String.valueOf(value));
        this.historyItemCount = value;
    }

    public final boolean isPasswordFieldNums() {
        return this.passwordFieldNums;
    }

    public final void setPasswordFieldNums(final boolean value) {
        this.saveSetting("password.field.nums", value ? "Y" : "N");
        this.passwordFieldNums = value;
    }

    /**
     * Finds the record for name or builds a new one, and saves it only when its text differs; null
     * is stored as "". Example: with "20" stored, setHistoryItemCount(20) writes nothing, while 25
     * rewrites the record.
     */
    private void saveSetting(final String name, String value) {
        KeyValue kv;
        kv = (KeyValue) this.findEntry(name);
        if (kv == null) {
            kv = new KeyValue();
            kv.setKey(name);
        }
        if (value == null) value = "";
        if (!value.equals(kv.getValue())) {
            kv.setValue(value);
            this.save(kv);
        }
    }

    /**
     * Pushes every in-memory field back through its setter or saveSetting. Because saveSetting
     * skips unchanged text, only fields whose record is missing or differs get written.
     */
    public final void saveAll() {
        this.setProductsMetadataVersion(this.productsMetadataVersion);
        this.setImagesMetadataVersion(this.imagesMetadataVersion);
        this.setHistoryItemCount(this.historyItemCount);
        // Passing the getter's result stores the normalized style, so an out-of-range value loaded
        // from the store is written back as 0.
        this.setImportantFieldsStyle(this.getImportantFieldsStyle());
        this.setLogin(this.login);
        this.saveSetting("pmac", this.pmac);
        this.setPasswordFieldNums(this.passwordFieldNums);
        this.setImei(this.imei);
        this.setStoreTransHistory(this.storeTransHistory);
        this.saveSetting("authorized", String.valueOf(this.authorized));
        this.setPrivateKey(this.privateKey);
        this.setProductsVersion(this.productsVersion);
    }
    
    public final String getImei() {
        return this.imei;
    }

    public final void setImei(final String value) {
        this.saveSetting("imei", value);
        this.imei = value;
    }

    public final String getLogin() {
        return this.login;
    }

    public final void setLogin(final String value) {
        this.saveSetting("login", value);
        this.login = value;
    }

    public final int getProductsVersion() {
        return this.productsVersion;
    }
    
    public final void setProductsVersion(final int value) {
        this.productsVersion = value;
        saveSetting("products.version", String.valueOf(value));
    }
    
    public final int getProductsMetadataVersion() {
        return this.productsMetadataVersion;
    }
    
    public final void setProductsMetadataVersion(final int value) {
        this.productsMetadataVersion = value;
        saveSetting("products.metadata.version", String.valueOf(value));
    }

    public final int getImagesMetadataVersion() {
        return this.imagesMetadataVersion;
    }
    
    public final void setImagesMetadataVersion(final int value) {
        this.imagesMetadataVersion = value;
        saveSetting("images.metadata.version", String.valueOf(value));
    }

    public final void setImportantFieldsStyle(int value) {
        if (value != IMPORTANT_FIELDS_STYLE_SIMPLE
          && value != IMPORTANT_FIELDS_STYLE_HEADER) {
            // Example: 5 is neither 1 nor 2, so both the field and the record become 0.
            value = 0;
        }
        this.importantFieldsStyle = value;
        this.saveSetting("important.fields.style", String.valueOf(value));
    }

    public final int getImportantFieldsStyle() {
        // The constructor parses this field without a range check, so the getter applies it on
        // every read.
        if (this.importantFieldsStyle != IMPORTANT_FIELDS_STYLE_SIMPLE
          && this.importantFieldsStyle != IMPORTANT_FIELDS_STYLE_HEADER) {
            return 0;
        }
        return this.importantFieldsStyle;
    }

    protected final void readRecord(
      final Ranked entry, final DataInputStream in)
      throws IOException, AppException {
        final KeyValue kv = (KeyValue) entry;
        int t;
        // Reads tag bytes until end of stream: tag 1 carries the key and tag 2 the value, each
        // read by readUTF. Any other tag aborts with AppException, and a tag that never appears
        // leaves that part of the entry unset.
        while ((t = in.read()) != -1) {
            switch (t) {
                case 1: kv.setKey(in.readUTF()); break;
                case 2: kv.setValue(in.readUTF()); break;
                default: throw new AppException(
                    "Invalid tag " + t + " for " + this.getClass().getName());
            }
        }
    }

    /**
     * Tags must stay in step with readRecord.
     */
    protected final void writeRecord(
      final Ranked entry, final DataOutputStream out)
      throws IOException {
        final KeyValue kv = (KeyValue) entry;
        this.writeField(out, (byte) 1, kv.getKey());
        this.writeField(out, (byte) 2, kv.getValue());
    }

    public final byte[] getPrivateKey() {
        return this.privateKey;
    }

    public final void setPrivateKey(final byte[] value) {
        // The bytes are kept in the store as wrapped Base64 text.
        this.saveSetting("private.key",
          Base64Util.encodeBase64Wrapped(value));
        this.privateKey = value;
    }

    public final boolean isStoreTransHistory() {
        return this.storeTransHistory;
    }

    public final void setStoreTransHistory(final boolean value) {
        // The field is assigned inside the argument, so it changes before the record is saved; the
        // record holds "Y" or "N".
        this.saveSetting("store.trans.history",
          (this.storeTransHistory = value) ? "Y" : "N");
    }

    public final boolean hasImei() {
        // False for both null and the empty string, which is the default when no imei record
        // exists.
        return this.imei != null && this.imei.length() > 0;
    }

}
