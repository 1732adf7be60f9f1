package unnamed;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DES on one 8-byte block, set up once for encryption or decryption with an 8-byte key.
 */
public final class BlockCipher extends DESEngine {
    public BlockCipher(boolean encrypting, byte[] key) {
        init(encrypting, new KeyParameter(key));
    }
}
