/*
 * Checks the static helpers against outside references: Base64 against the JDK encoder, CRC-16
 * against known check values, and the MAC against the JDK's DES cipher. It also checks money
 * formatting and two date parsers. The tests share no state and need no emulator.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CodecTest {
    @Test
    public void base64RoundTripsEveryPaddingLengthAndRefusesIllegalInput() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            // i * 37 - 128 walks through varied byte values, negative ones included, so the
            // encoder's sign handling is exercised.
            data[i] = (byte) (i * 37 - 128);
        }
        // Lengths 0 to 5 cover each remainder mod 3, and so every padding count; the wrapped form
        // must equal the unbroken JDK string even at 100 bytes, which is 136 characters.
        for (int n : new int[] {0, 1, 2, 3, 4, 5, 57, 58, 100}) {
            byte[] part = Arrays.copyOf(data, n);
            String expected = Base64.getEncoder().encodeToString(part);
            assertEquals(expected, new String(Base64Util.encodeBase64(part)));
            assertEquals(expected, Base64Util.encodeBase64Wrapped(part));
            assertArrayEquals(part, Base64Util.decodeBase64(expected));
        }
        // Refused in turn: a wrong length, data after padding, a character outside the alphabet
        // and a non-ASCII character.
        for (String bad : new String[] {"QQ=", "QQ=A", "Q*==", "QЖ=="}) {
            try {
                Base64Util.decodeBase64(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void crc16IsArc() {
        // This is the standard check value of CRC-16/ARC; a byte count of 0 reads nothing and
        // leaves the initial 0.
        assertEquals(0xBB3D, Base64Util.crc16("123456789".getBytes(), 9));
        assertEquals(0, Base64Util.crc16("123".getBytes(), 0));
        // For one byte 0x80, after the XOR seven right shifts move the bit to the bottom, and the
        // eighth shift XORs in the reflected polynomial, giving 0xA001.
        assertEquals(0xA001, Base64Util.crc16(new byte[] {(byte) 0x80}, 1));
    }

    @Test
    public void macIsDesCbcMacOverZeroPaddedBody() throws Exception {
        byte[] key = "k3y!Sec7".getBytes();
        HmacSigner signer = new HmacSigner(key);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
        // 24 bytes are three whole blocks; 29 bytes get zero padding up to (29 + 7) / 8 * 8 = 32,
        // and the MAC is the last CBC block in Base64.
        for (int n : new int[] {24, 29}) {
            byte[] bytes = Arrays.copyOf("{\"msg\":1,\"login\":\"kassir\",\"pwd\":\"1111\"}\n".getBytes(), n);
            byte[] cbc = des.doFinal(Arrays.copyOf(bytes, (bytes.length + 7) / 8 * 8));
            String mac = Base64.getEncoder().encodeToString(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length));
            assertEquals(mac, signer.computeMac(bytes));
            signer.verify(bytes, mac);
            try {
                // A MAC that does not match must make verify throw ApiException.
                signer.verify(bytes, Base64.getEncoder().encodeToString(new byte[8]));
                fail("wrong MAC accepted");
            } catch (ApiException expected) {
            }
        }
    }

    @Test
    public void moneyFormat() {
        assertEquals("101.50", Base64Util.format(10150));
        // The input is kopecks: 5 gets a leading zero, and -5 keeps its sign in front of it.
        assertEquals("0.05", Base64Util.format(5));
        assertEquals("-0.05", Base64Util.format(-5));
        assertEquals("1000.00", Base64Util.format(100000));
    }

    @Test
    public void datesParseAndRefuseBadText() throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(Account.parseDate("20240229235958"));
        assertEquals(Arrays.asList(2024, Calendar.FEBRUARY, 29, 23, 59, 58), Arrays.asList(c.get(Calendar.YEAR),
            c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
            c.get(Calendar.SECOND)));
        c = Account.parseCalendar("29.02.2024");
        assertEquals(Arrays.asList(2024, Calendar.FEBRUARY, 29, 0, 0), Arrays.asList(c.get(Calendar.YEAR),
            c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        // Refused: 13 digits, a non-digit, 29 February outside a leap year, and hour 24.
        for (String bad : new String[] {"2024022923595", "2024022923595x", "20230229000000", "20240101240000"}) {
            try {
                Account.parseDate(bad);
                fail(bad);
            } catch (DataFormatException expected) {
            }
        }
        // The day.month.year form needs two-digit fields separated by dots, a real day and month,
        // and it refuses null.
        for (String bad : new String[] {"1.02.2024", "1a.02.2024", "01-02-2024", "31.02.2024", "01.13.2024", null}) {
            try {
                Account.parseCalendar(bad);
                fail(bad);
            } catch (DataFormatException expected) {
            }
        }
    }
}
