/*
 * Provides a CRC-16 checksum, blank and null string checks, date and money formatting, left
 * padding, and Base64 encoding and decoding with the standard alphabet and '=' padding. The static
 * block fills the encode table and its reverse lookup before any method runs. Encoding reads the
 * first table and decoding reads the second. Both encoders go through encodeBlock, and the decoder
 * rejects bad input with IllegalArgumentException.
 */
package unnamed;

import java.util.Calendar;

public final class Base64Util {

  private static char[] encodeTable = new char[64];
  /**
   * Indexed by character code below 128, each entry holds the 6-bit value of that Base64
   * character, or -1 for any other character, including '='.
   */
  private static byte[] decodeTable;
  
  static {
    int idx = 0;
    for (char i = 'A'; i <= 'Z'; i++) encodeTable[idx++] = i;
    for (char i = 'a'; i <= 'z'; i++) encodeTable[idx++] = i;
    for (char i = '0'; i <= '9'; i++) encodeTable[idx++] = i;
    encodeTable[idx++] = '+';
    encodeTable[idx] = '/';
    decodeTable = new byte[128];
    for (int i = 0; i < decodeTable.length; i++) decodeTable[i] = -1;
    for (int i = 0; i < 64; i++) decodeTable[encodeTable[i]] = (byte) i;
  }
  
  /**
   * Reflected CRC-16 with polynomial 0xA001 and start value 0, over the first len bytes only.
   * Bytes are masked to 0..255 before the XOR so negative bytes add no sign bits, and the result
   * stays within 16 bits.
   */
  public static int crc16(byte[] data, int len){
    int crc, i, j;
    for (crc = i = 0; i < len; i++) {
      crc = crc ^ (data[i] & 0xFF);
      for (j = 0; j < 8; j++) {
       if((crc & 0x01) != 0)
          crc = (crc >> 1) ^ 0xA001;
       else
          crc = crc >> 1;
      }
    }
    return crc;
  }

  public static boolean isBlank(String val) {
    if (val == null) return true;
    if (val.trim().equals("")) return true;
    return false;
  }
  
  public static String defaultIfNull(String val, String subst) {
    return val == null ? subst : val;
  }

  public static String formatShortDateTime(Account date) { // day.month hour:minute, unpadded
    Calendar d = Calendar.getInstance();
    // The time is set first and the zone after, so the fields read below show that instant in the
    // date's own zone rather than the device default.
    d.setTime(date);
    d.setTimeZone(date.getTimeZone());
    // Calendar months are zero-based, hence the +1. Nothing is padded, so hour 9 minute 5 on day 3
    // of the first month gives "3.1 9:5".
    return "" + d.get(Calendar.DAY_OF_MONTH) + "." + (d.get(Calendar.MONTH) + 1) + " " 
      + d.get(Calendar.HOUR_OF_DAY) + ":" + d.get(Calendar.MINUTE);
  }
  
  public static String formatDateTime(Account date) { // dd.MM.yyyy HH:mm
    Calendar d = Calendar.getInstance();
    d.setTime(date);
    d.setTimeZone(date.getTimeZone());
    return padLeft(d.get(Calendar.DAY_OF_MONTH) + "", 2, '0') + "."
      + padLeft((d.get(Calendar.MONTH) + 1) + "", 2, '0') + "."
      + padLeft(d.get(Calendar.YEAR) + "", 4, '0') + " " 
      + padLeft(d.get(Calendar.HOUR_OF_DAY) + "", 2, '0') + ":"
      + padLeft(d.get(Calendar.MINUTE) + "", 2, '0');
  }
  
  /**
   * Kopecks as money with two decimals: 10150 gives "101.50", -5 gives "-0.05".
   */
  public static String format(int kopecks) {
    int abs = Math.abs(kopecks);
    return (kopecks < 0 ? "-" : "") + abs / 100 + "." + padLeft(abs % 100 + "", 2, '0');
  }

  /**
   * Pads only and never cuts: a value already len characters or longer comes back unchanged, so
   * padLeft("12345", 4, '0') gives "12345".
   */
  public static String padLeft(String val, int len, char padChar) {
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < Math.max(0, len - val.length()); i++) 
      ret.append(padChar);
    ret.append(val);
    return ret.toString();
  }
  
  public static String encodeBase64Wrapped(byte[] bytes){
    int len = bytes.length;
    StringBuffer buf = new StringBuffer(((len + 2) / 3) << 2);
    final int LINE_LEN = 76;
    // 57 bytes is 19 groups of three and encodes to exactly 76 characters. Only the last segment
    // can carry '=' padding, so the joined segments equal encodeBase64 of the whole array.
    for (int i = 0, segmentLen = 57; i < len; i += segmentLen)
      buf.append(encodeBlock(bytes, i + 0, Math.min(len - i, segmentLen)));
    return buf.toString();
  }

  public static char[] encodeBase64(byte[] block){
    return encodeBlock(block, 0, block.length);
  }
  
  private static char[] encodeBlock(byte[] raw, int offset, int length) {
    // number of output characters that carry data; the rest is '=' padding
    final int max = ((length << 2) + 2) / 3;
    // Output is a whole number of 4-character groups. For length 1, max is 2 and out has 4 slots,
    // giving two data characters and "=". For length 2, max is 3, giving one '='.
    char[] out = new char[((length + 2) / 3) << 2];
    
    int ix = offset;
    int end = offset + length;
    int ox = 0;
    
    while (ix < end) {
      int i0, i1, i2, i3;
      i0 = raw[ix++] & 0xFF;
      i1 = ix < end ? raw[ix++] & 0xFF : 0;
      i2 = ix < end ? raw[ix++] & 0xFF : 0;
      i3 = i0 >>> 2;
      final int p4 = ((i0 & 3) << 4) | (i1 >>> 4);
      final int p5 = ((i1 & 0xF) << 2) | (i2 >>> 6);
      final int p6 = i2 & 0x3F;
      out[ox++] = encodeTable[i3];
      out[ox++] = encodeTable[p4];
      out[ox] = ox < max ? encodeTable[p5] : '=';
      ox++;
      out[ox] = ox < max ? encodeTable[p6] : '=';
      ox++;
    }
    return out;
  }
  
  public static byte[] decodeBase64(String encoded){
    char[] encodedChars = encoded.toCharArray();
    int len = encodedChars.length;
    int offset = 0;
    if (len % 4 != 0) {
      throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
    }
    while (len > 0 && encodedChars[offset + len - 1] == '=') len--;
    byte[] out = new byte[(len * 3) / 4];
    int outIndex = 0, end = offset + len;
    int i = offset;
    while (i < end) {
      char i0 = encodedChars[i++];
      char i1 = encodedChars[i++];
      // A short last group is filled with 'A', which maps to 0, and the outIndex checks below stop
      // before writing past the sized array.
      char i2 = i < end ? encodedChars[i++] : 'A';
      char i3 = i < end ? encodedChars[i++] : 'A';
      if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
        throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
      int b0 = decodeTable[i0];
      int b1 = decodeTable[i1];
      int b2 = decodeTable[i2];
      int b3 = decodeTable[i3];
      if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
        throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
      int o0 = ( b0 <<2) | (b1>>>4);
      int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
      int o2 = ((b2 & 3)<<6) | b3;
      out[outIndex++] = (byte)o0;
      if (outIndex < out.length) out[outIndex++] = (byte) o1;
      if (outIndex < out.length) out[outIndex++] = (byte) o2;
    }
    return out;
  }

}
