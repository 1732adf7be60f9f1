/*
 * Reads and writes Settings records as a stream of one-byte tags, each followed by its value,
 * until the input ends. readRecord dispatches on each tag and fills a blank record from newRecord.
 * Fee rules (tag 7) and account types (tag 10) are written as a count byte and then, per entry, a
 * short length and a nested tagged byte block. encodeCommission and encodeAccountType build those
 * blocks, and decodeCommission and decodeAccountType read them back. Any tag the reader does not
 * know ends the read with AppException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class AccountRecordCodec
    extends RecordCodecBase {
  AccountRecordCodec(ProductList productList, String name) {
    super(name);
  }

  /**
   * Supplies the blank Settings that readRecord casts and fills, so each record read starts from
   * Settings defaults.
   */
  protected final Ranked newRecord() {
    return new Settings();
  }

  protected final void readRecord(Ranked record, DataInputStream input) throws
      IOException, AppException {
    Settings settings = (Settings) record;
    // Each pass reads one tag byte, and read returns -1 only at end of stream, so a record is
    // everything left in the input; fields may come in any order, and a repeated tag overwrites
    // the earlier value.
    for (int tag = input.read(); tag != -1; tag = input.read()) {
      switch (tag) {
        case 2:
          // The value is still consumed so that the next read lands on a tag byte rather than
          // inside this string.
          input.readUTF(); // value is read and ignored
          break;
        case 12:
          String iconName = input.readUTF();
          // A blank icon name leaves whatever icon name the Settings already holds.
          if (!Base64Util.isBlank(iconName)) {
            settings.setIconName(iconName);
          }
          break;

        case 15:
          settings.setTemplateName(input.readUTF());
          break;

        case 3:
          settings.setOperatorName(input.readUTF());
          break;
        case 5:
          // Tags 5, 6 and 9 are read as shorts and tag 14 as an int, so writeRecord must emit them
          // in the same widths.
          settings.setProductType(input.readShort());
          break;
        case 6:
          // Tag 6 and tag 4 both set the product id; whichever comes later in the stream wins, and
          // writeRecord only ever emits tag 6.
          settings.setProductId(input.readShort());
          break;
        case 8:
          input.readUTF(); // value is read and ignored
          break;
        // Tag 4 holds the product id as text. Blank text keeps the current value, and non-numeric
        // text throws NumberFormatException from parseShort.
        case 4:
          String productId = input.readUTF();
          if (!Base64Util.isBlank(productId)) {
            settings.setProductId(Short.parseShort(productId));
          }
          break;
        case 14:
          settings.setNominal(input.readInt());
          break;
        case 10:
          // The entry count is one byte, then each entry is a short byte length followed by that
          // many bytes holding its own nested tag stream.
          ReportItem[] ats = new ReportItem[input.readByte()];
          for (int i = 0; i < ats.length; i++) {
            byte[] buf = new byte[input.readShort()];
            input.read(buf);
            ats[i] = this.decodeAccountType(buf);
          }
          settings.setAccountTypes(ats);
          break;

        case 7:
          // Same layout as tag 10: a count byte, then a short length and a nested block per fee
          // rule.
          Bounds[] commissions = new Bounds[input.readByte()];
          for (int i = 0; i < commissions.length; i++) {
            byte[] buf = new byte[input.readShort()];
            input.read(buf);
            commissions[i] = this.decodeCommission(buf);

          }
          settings.setFeeRules(commissions);
          break;
        case 9:
          settings.setSortOrder(input.readShort());
          break;
        default:
          // Tags 0, 1, 11, 13 and anything above 15 land here, so a record containing them cannot
          // be read at all.
          throw new AppException("Invalid tag " + tag + " for " +
                                 this.getClass().getName());
      }
    }
  }

  /**
   * Nested tags: 1 is the format, 2 the name and 3 the act code. Absent tags keep the defaults
   * of a new ReportItem.
   */
  private ReportItem decodeAccountType(byte[] buf) throws IOException,
      AppException {
    ReportItem ret = new ReportItem();
    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    try {
      DataInputStream dis = new DataInputStream(bais);
      try {
        // Reads tags until the block's bytes run out, so a block's end is set by the length prefix
        // that readRecord read.
        for (int tag = dis.read(); tag != -1; tag = dis.read()) {
          switch (tag) {
            case 1:
              ret.setFormat(dis.readUTF());
              break;
            case 2:
              ret.setName(dis.readUTF());
              break;
            case 3:
              ret.setCode(dis.readInt());
              break;
            default:
              throw new AppException("Invalid tag " + tag +
                                     " for product account type of " +
                                     this.getClass().getName());
          }
        }
      }
      finally {
        dis.close();
      }
    }
    finally {
      bais.close();
    }
    return ret;
  }

  /**
   * Nested tags 1 to 4 are minAmount, maxAmount, fixedFee and percentFee, in any order, as each is
   * matched by its tag.
   */
  private Bounds decodeCommission(byte[] buf) throws IOException, AppException {
    Bounds ret = new Bounds();
    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    try {
      DataInputStream dis = new DataInputStream(bais);
      try {
        // An empty block gives a Bounds with only its constructor defaults.
        for (int tag = dis.read(); tag != -1; tag = dis.read()) {
          switch (tag) {
            case 1:
              ret.setMinAmount(dis.readInt());
              break;
            case 2:
              ret.setMaxAmount(dis.readInt());
              break;
            case 3:
              ret.setFixedFee(dis.readInt());
              break;
            case 4:
              ret.setPercentFee(dis.readInt());
              break;
            default:
              throw new AppException("Invalid tag " + tag +
                                     " for commision of " +
                                     this.getClass().getName());
          }
        }
      }
      finally {
        dis.close();
      }
    }
    finally {
      bais.close();
    }
    return ret;
  }

  /**
   * Tags 2, 4 and 8 are never written. getFeeRules() and getAccountTypes() must not be null, because
   * their lengths are read here.
   */
  protected final void writeRecord(Ranked record, DataOutputStream output) throws
      IOException {
    // Writes tags in the order 3, 15, 6, 5, 14, 7, 10, 9, 12; readRecord matches each by tag, so
    // this order can change without breaking reading.
    Settings settings = (Settings) record;
    writeField(output, (byte) 3, settings.getOperatorName());
    writeField(output, (byte) 15, settings.getTemplateName());
    writeField(output, (byte) 6, settings.getProductId());
    writeField(output, (byte) 5, settings.getProductType());
    writeField(output, (byte) 14, settings.getNominal());
    //------- Fee rules

    output.writeByte(7);
    // writeByte keeps only the low 8 bits of the length, so this stays readable only up to 127
    // fee rules.
    output.writeByte(settings.getFeeRules().length);
    for (int i = 0; i < settings.getFeeRules().length; i++) {
      byte[] buf = this.encodeCommission(settings.getFeeRules()[i]);
      // The short length lets readRecord size the buffer it hands to decodeCommission; a block
      // longer than a short can hold would not read back correctly.
      output.writeShort(buf.length);
      output.write(buf);
    }
    //------- Account types

    output.writeByte(10);
    output.writeByte(settings.getAccountTypes().length);
    for (int i = 0; i < settings.getAccountTypes().length; i++) {
      byte[] buf = encodeAccountType(settings.getAccountTypes()[i]);
      output.writeShort(buf.length);
      output.write(buf);
    }

    // Sort order and icon name follow the two lists, still as ordinary tagged fields.
    writeField(output, (byte) 9, settings.getSortOrder());
    writeField(output, (byte) 12, settings.getIconName());

  }

  /**
   * Builds the nested block for one account type with tags 1 to 3, the layout decodeAccountType
   * reads.
   */
  private byte[] encodeAccountType(ReportItem value) throws IOException {
    byte[] ret;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      DataOutputStream dos = new DataOutputStream(baos);
      try {
        writeField(dos, (byte) 1, value.getFormat());
        writeField(dos, (byte) 2, value.getName());
        writeField(dos, (byte) 3, value.getCode());
      }
      finally {
        // Closing dos flushes it into baos, so toByteArray afterwards sees every byte written.
        dos.close();
      }
      ret = baos.toByteArray();
    }
    finally {
      baos.close();
    }
    return ret;
  }

  private byte[] encodeCommission(Bounds value) throws IOException {
    byte[] ret;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      DataOutputStream dos = new DataOutputStream(baos);
      try {
        // Writes the fee fields in the order 3, 4, 1, 2; decodeCommission matches each by tag, so
        // the order does not matter.
        writeField(dos, (byte) 3, value.getFixedFee());
        writeField(dos, (byte) 4, value.getPercentFee());
        writeField(dos, (byte) 1, value.getMinAmount());
        writeField(dos, (byte) 2, value.getMaxAmount());
      }
      finally {
        dos.close();
      }
      ret = baos.toByteArray();
    }
    finally {
      baos.close();
    }
    return ret;
  }


}
