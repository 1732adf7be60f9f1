/*
 * Computes a chained block MAC over data with a cipher keyed at construction, Base64-encodes the
 * final eight-byte state, and checks a given MAC against it.
 */
package unnamed;

public class HmacSigner {
    final BlockCipher cipher;

    public String computeMac(byte[] data) {
        byte[] work = {0, 0, 0, 0, 0, 0, 0, 0};

        int i = 0;
        int dataLen = data.length;
        // H0 = iv
        for (int j = 0; j < (dataLen + 7) / 8; j++) {
            // Full blocks take this branch and only a trailing partial block goes to else; for
            // example, 13 bytes gives two blocks, the second XORing just 5 bytes.
            if ((j != (dataLen + 7) / 8 - 1) || dataLen % 8 <= 0) {
                for (int k = 0; k < 8; k++) {
                    work[k] ^= data[i++];
                }
                // Enciphered in place, so work carries the chained state into the next block.
                cipher.processBlock(work, 0, work, 0);
            } else {
                for (int k = 0; k < dataLen % 8; k++) {
                    work[k] ^= data[i++];
                }
                for (int k = dataLen % 8; k < 8; k++) {
                    work[k] = (byte) (work[k]);
                }
                cipher.processBlock(work, 0, work, 0);
                break;
            }
        }

        return new String(Base64Util.encodeBase64(work));
    }

    public void verify(byte[] data, String mac) throws ApiException {
        if (equalsConstantTime(mac, computeMac(data))) {
            return;
        }
        throw new ApiException("Ошибка проверки подписи пакета.");
    }

    private static boolean equalsConstantTime(String a, String b) {
        // Unequal lengths return early; otherwise every character is compared, so timing does not
        // depend on where a mismatch sits.
        if (a.length() != b.length()) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length(); i++) {
            diff |= a.charAt(i) ^ b.charAt(i);
        }
        return diff == 0;
    }

    public HmacSigner(byte[] key) {
        this.cipher = new BlockCipher(true, key);
    }
}
