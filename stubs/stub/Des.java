// DES helpers of the payment server stand-in (tests and the demo): DES blocks, the CBC-MAC of
// X-Spek-Signature and the CRC-16 of registration codes.
package stub;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Des {
	private Des() {
	}

	/** One DES block (8 bytes) encrypted with an 8-byte key. */
	public static byte[] encrypt(byte[] key, byte[] block) {
		return run(Cipher.ENCRYPT_MODE, key, block);
	}

	public static byte[] decrypt(byte[] key, byte[] block) {
		return run(Cipher.DECRYPT_MODE, key, block);
	}

	private static byte[] run(int mode, byte[] key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
			return cipher.doFinal(block, 0, 8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * CBC-MAC, Base64 with '=': IV zero, each 8-byte block XORed in and encrypted, the last partial
	 * block zero-padded; the last cipher block is the MAC.
	 */
	public static String mac(byte[] key, byte[] data) {
		byte[] work = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			for (int k = 0; k < 8 && i + k < data.length; k++)
				work[k] ^= data[i + k];
			work = encrypt(key, work);
		}
		return Base64.getEncoder().encodeToString(work);
	}

	/** Same as the client's Base64Util.crc16: reflected 0xA001, initial 0, no final XOR. */
	public static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
		return crc;
	}

	public static byte[] randomKey(SecureRandom random) {
		byte[] key = new byte[8];
		random.nextBytes(key);
		return key;
	}
}
