/*
 * Base for a record store codec. Subclasses create empty records and read and write their fields.
 * This class owns the RecordStore handle: it opens it on construction and reopens it in each
 * operation after close(). A record is serialized to bytes by writeRecord and stored by id. The id
 * is kept on the record as its level, so save knows whether to add or overwrite and delete knows
 * which id to remove. Each RecordStoreException or IOException is rethrown as the unchecked
 * AppException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One RMS record store of tagged records. A record's level is its record id: level 0 means not
 * stored yet. A closed store is opened again by the next operation.
 */
public abstract class RecordCodecBase {
  private final String name;
  /**
   * Null while closed; open() and close() both keep this rule.
   */
  RecordStore recordStore;

  public RecordCodecBase(String name) {
    this.name = name;
    open();
  }

  private void open() {
    if (recordStore == null) {
      try {
        recordStore = RecordStore.openRecordStore(name, true);
      } catch (RecordStoreException e) {
        throw new AppException(e.getMessage());
      }
    }
  }

  protected abstract Ranked newRecord();

  protected abstract void readRecord(Ranked record, DataInputStream input) throws IOException, AppException;

  protected abstract void writeRecord(Ranked record, DataOutputStream output) throws IOException;

  public final RecordCursor openCursor() {
    open();
    return new RecordCursor(this);
  }

  /**
   * Reads record id through the subclass's readRecord, then sets the level to id so a later save
   * overwrites that same record. RecordStoreException reaches the caller, while IOException
   * becomes AppException.
   */
  static Ranked loadRecord(RecordCodecBase codec, int id) throws RecordStoreException {
    codec.open();
    Ranked record = codec.newRecord();
    try {
      codec.readRecord(record, new DataInputStream(new ByteArrayInputStream(codec.recordStore.getRecord(id))));
    } catch (IOException e) {
      throw new AppException(e.getMessage());
    }
    record.setLevel(id);
    return record;
  }

  /**
   * The tag byte, then the value. A null String writes nothing.
   */
  protected final void writeField(DataOutputStream output, byte tag, String value) throws IOException {
    if (value != null) {
      output.writeByte(tag);
      output.writeUTF(value);
    }
  }

  /**
   * Unlike the String overload, this always writes the tag.
   */
  protected final void writeField(DataOutputStream output, byte tag, int value) throws IOException {
    output.writeByte(tag);
    output.writeInt(value);
  }

  protected final void writeField(DataOutputStream output, byte tag, short value) throws IOException {
    output.writeByte(tag);
    output.writeShort(value);
  }

  protected final void writeField(DataOutputStream output, byte tag, long value) throws IOException {
    output.writeByte(tag);
    output.writeLong(value);
  }

  /**
   * Adds a level 0 record and gives it the new record id as level; overwrites any other.
   */
  public final void save(Ranked record) {
    open();
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      writeRecord(record, new DataOutputStream(bytes));
      byte[] data = bytes.toByteArray();
      // For example, a new record saved when the store's next id is 4 gets level 4; saving it
      // again calls setRecord(4, ...).
      if (record.getLevel() == 0) {
        record.setLevel(recordStore.addRecord(data, 0, data.length));
      } else {
        recordStore.setRecord(record.getLevel(), data, 0, data.length);
      }
    } catch (IOException e) {
      throw new AppException(e.getMessage());
    } catch (RecordStoreException e) {
      throw new AppException(e.getMessage());
    }
  }

  public final void delete(Ranked record) {
    open();
    try {
      // A level of 0, or an id already deleted, makes deleteRecord throw; the exception is
      // rethrown as AppException.
      recordStore.deleteRecord(record.getLevel());
    } catch (RecordStoreException e) {
      throw new AppException(e.getMessage());
    }
  }

  public final void deleteAll() {
    open();
    try {
      // With keepUpdated false, the enumeration does not track changes, so deleting records while
      // walking it does not disturb the walk.
      RecordEnumeration ids = recordStore.enumerateRecords(null, null, false);
      try {
        while (ids.hasNextElement()) {
          recordStore.deleteRecord(ids.nextRecordId());
        }
      } finally {
        // Frees the enumeration even when a delete fails.
        ids.destroy();
      }
    } catch (RecordStoreException e) {
      throw new AppException(e.getMessage());
    }
  }

  /**
   * The first stored record that matches the key, or null.
   */
  public final Ranked findEntry(Object key) {
    // openCursor reopens the store if needed; the cursor is closed on every path, including an
    // early match.
    RecordCursor cursor = openCursor();
    try {
      while (cursor.hasMore()) {
        Ranked record = cursor.nextRecord();
        if (record.matches(key)) {
          return record;
        }
      }
      return null;
    } finally {
      cursor.close();
    }
  }

  public final int getRecordCount() {
    open();
    try {
      return recordStore.getNumRecords();
    } catch (RecordStoreException e) {
      throw new AppException(e.getMessage());
    }
  }

  public final void close() {
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
        throw new AppException(e.getMessage());
      } finally {
        // Cleared in finally, so even a failed close leaves the codec closed and the next
        // operation reopens the store.
        recordStore = null;
      }
    }
  }
}
