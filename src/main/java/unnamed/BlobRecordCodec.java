/*
 * Reads and writes ImageResource records as tagged fields: tag 3 is the name as a UTF string, tag
 * 2 the image bytes as an int length followed by the bytes, and tag 1 carries no value and is
 * skipped. writeRecord emits tag 2 only when image data is present, so reading such a record
 * leaves the image data as newRecord created it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class BlobRecordCodec
    extends RecordCodecBase {
  BlobRecordCodec(ProductStore productStore, String name) {
    super(name);
  }

  protected final Ranked newRecord() {
    return new ImageResource();
  }

  protected final void readRecord(Ranked record, DataInputStream input) throws
      IOException, AppException {
    ImageResource resource = (ImageResource) record;
    // Reads tags until end of stream; any tag other than 1, 2 or 3 throws AppException.
    for (int tag = input.read(); tag != -1; tag = input.read()) {
      switch (tag) {
        case 1:
          // Tag 1 has no value bytes, so nothing further is read for it.
          break;
        case 3:
          resource.setName(input.readUTF());
          break;
        case 2:
          // The int length sizes the buffer, matching the writeInt in writeRecord.
          byte[] buf = new byte[input.readInt()];
          input.read(buf);
          resource.setImageData(buf);
          break;
        default:
          throw new AppException("Invalid tag " + tag + " for " +
                                 this.getClass().getName());
      }
    }
  }

  protected final void writeRecord(Ranked record, DataOutputStream output) throws
      IOException {
    ImageResource resource = ( (ImageResource) record);
    writeField(output, (byte) 3, resource.getName());
    // Null image data writes no tag 2 at all rather than a zero length.
    if (resource.getImageData() != null) {
      output.writeByte(2);
      output.writeInt(resource.getImageData().length);
      output.write(resource.getImageData());
    }
  }
}
