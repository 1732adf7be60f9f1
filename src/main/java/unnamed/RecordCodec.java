/*
 * Serializes a Payment as a run of fields, each a tag byte followed by a value whose type the tag
 * fixes: byte, short, int, long or UTF string. readRecord fills the given record tag by tag until
 * the stream ends. writeRecord writes the current fields in a fixed order, mostly through the base
 * class's writeField. Both sides must agree on each tag's value type, since a mismatch shifts
 * every later read. Account values go through readDateValue and writeDateValue, which carry a time
 * and a zone ID together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimeZone;

final class RecordCodec extends RecordCodecBase {

  public RecordCodec(PaymentList list) {
    super("codes");
  }
  
  protected final Ranked newRecord() {
    return new Payment();
  }
  
  protected final void readRecord(Ranked r, DataInputStream dis) throws IOException, AppException {
    Payment payment = (Payment)r;
    // Reads until dis.read() returns -1, so the stream must end exactly where this record ends, or
    // any leftover byte is taken as another tag. A tag that appears twice keeps its last value,
    // except tag 25.
    for (;;) {
      int tag = dis.read();
      if (tag == -1) break;
      switch (tag) {
        case 1:
          payment.setProductId(dis.readShort());
          break;
        case 2:
          payment.setSerial(dis.readInt());
          break;
        case 3:
          payment.setDescription(dis.readUTF());
          break;
        case 4:
          payment.setPayee(dis.readUTF());
          break;
        case 5:
          // Tags 5 and 14 carry a bare time with no zone. Tags 15 and 16 set the same two fields
          // with a zone, and writeRecord writes only those two.
          payment.setSourceAccount(new Account(dis.readLong()));
          break;
        case 6:
          payment.setQuantity(dis.readInt());
          break;
        case 7:
          payment.setCommission(dis.readInt());
          break;
        case 8:
          payment.setAccountNumber(dis.readUTF());
          break;
        case 9:
          payment.setComment(dis.readUTF());
          break;
        case 10:
          // Tags 10 and 20 both set the type, from a byte and from a short respectively.
          // writeRecord writes only tag 20.
          payment.setType(PaymentStatus.fromCode(dis.readByte()));
          break;
        case 11:
          // Tags 11, 23, 24 and 26 are read only to keep the stream aligned, and their values are
          // dropped.
          dis.readUTF();
          break;
        case 12:
          payment.setAddress(dis.readUTF());
          break;
        case 14:
          payment.setCounterparty(new Account(dis.readLong()));
          break;
        case 17:
          payment.setKind(dis.readShort());
          break;
        case 18:
          payment.setFlag(dis.readShort());
          break;
        case 20:
          payment.setType(PaymentStatus.fromCode(dis.readShort()));
          break;
        case 21:
          payment.setMillis(dis.readInt());
          break;
        case 22:
          payment.setReference(dis.readUTF());
          break;
        case 23:
          dis.readUTF();
          break;
        case 24:
          dis.readShort();
          break;
        case 25:
          // Each tag 25 appends one string, so repeated tags rebuild the array in stream order.
          // writeRecord emits one tag 25 per element.
          String[] tags = new String[payment.getTags().length + 1];
          System.arraycopy(payment.getTags(), 0, tags, 0, payment.getTags().length);
          tags[tags.length - 1] = dis.readUTF();
          payment.setTags(tags);
          break;
        case 26:
          dis.readInt();
          break;
        case 27:
          payment.setTimestamp(dis.readLong());
          break;
        case 28:
          payment.setDate(dis.readLong());
          break;
        case 29:
          payment.setMemo(dis.readUTF());
          break;
        case 30:
          payment.setCategory(dis.readUTF());
          break;
        case 31:
          payment.setEmail(dis.readUTF());
          break;
        case 15:
          payment.setSourceAccount(readDateValue(dis));
          break;
        case 16:
          payment.setCounterparty(readDateValue(dis));
          break;
        default:
          throw new AppException("Invalid tag " + tag + " for " + getClass().getName());
      }
    }
  }
  
  /**
   * A stored time of 0 stands for null and is followed by nothing; any other time is followed by a
   * zone ID string. writeDateValue writes the same shape, so a date at time 0 reads back as null.
   */
  private static Account readDateValue(DataInputStream dis) throws IOException {
    long dateTime = dis.readLong();
    if (dateTime == 0) return null;
    return new Account(dateTime, TimeZone.getTimeZone(dis.readUTF()));
  }
  private static void writeDateValue(DataOutputStream dos, Account date) throws IOException {
    if (date == null) { dos.writeLong(0); return; }
    dos.writeLong(date.getTime());
    dos.writeUTF(Base64Util.defaultIfNull(date.getTimeZone().getID(), ""));
  }
  /**
   * Field order here is free except where noted, because readRecord dispatches on each tag. Tags
   * 15 and 16 are written by hand because their value is a time plus a zone ID rather than one
   * primitive.
   */
  protected final void writeRecord(Ranked r, DataOutputStream dos) throws IOException {
    Payment payment = (Payment)r;
    writeField(dos, (byte) 2, payment.getSerial());
    writeField(dos, (byte) 1, payment.getProductId());
    writeField(dos, (byte) 8, payment.getAccountNumber());
    writeField(dos, (byte) 3, payment.getDescription());
    writeField(dos, (byte) 4, payment.getPayee());
    dos.writeByte(15);
    writeDateValue(dos, payment.getSourceAccount());
    writeField(dos, (byte) 7, payment.getCommission());
    writeField(dos, (byte) 6, payment.getQuantity());
    writeField(dos, (byte) 9, payment.getComment());
    writeField(dos, (byte) 12, payment.getAddress());
    writeField(dos, (byte) 31, payment.getEmail());
    dos.writeByte(16);
    writeDateValue(dos, payment.getCounterparty());
    writeField(dos, (byte) 20, payment.getType().getCode());
    writeField(dos, (byte) 22, payment.getReference());
    writeField(dos, (byte) 27, payment.getTimestamp());
    // After tag 27, whose setTimestamp resets the millis. Narrowed to int because readRecord reads
    // tag 21 with readInt.
    writeField(dos, (byte) 21, (int) payment.getMillis());
    writeField(dos, (byte) 30, payment.getCategory());
    writeField(dos, (byte) 29, payment.getMemo());
    writeField(dos, (byte) 28, payment.getDate());
    writeField(dos, (byte) 17, payment.getKind());
    writeField(dos, (byte) 18, payment.getFlag());
    for (int i = 0; i < payment.getTags().length; i++){
      writeField(dos, (byte) 25, payment.getTags()[i]);
    }
    writeField(dos, (byte) 26, payment.getAccountType());
  }

}
