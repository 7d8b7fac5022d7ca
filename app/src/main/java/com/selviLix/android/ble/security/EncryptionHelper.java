package com.selviLix.android.ble.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the charger protocol, keyed by the 16 bytes the callers pass as a Base64 string (the
 * URL-safe form of the 003 manager or the standard form of 002's; both are read).
 *
 * Mode and padding: AES/ECB/PKCS5Padding. Worked out from the callers: no packet carries an IV or
 * room for one (the 25-byte handshake goes out as 0xDA + 32 bytes and the charger's reply must be
 * as long); decrypted payloads are used up to their very end (the firmware string from byte 7 of
 * 0xB4, the "fw,state,uid" activation text, the handshake compared whole), so the padding must
 * strip itself; and 0xA1 sends the cipher length, a multiple of 16, in its length byte.
 */
public final class EncryptionHelper {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private EncryptionHelper() {
    }

    public static byte[] encryptBytes(byte[] data, String base64Key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(base64Key));
        return cipher.doFinal(data);
    }

    public static byte[] decryptBytes(byte[] data, String base64Key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keyOf(base64Key));
        return cipher.doFinal(data);
    }

    private static SecretKeySpec keyOf(String base64Key) {
        String urlSafe = base64Key.trim().replace('+', '-').replace('/', '_');
        return new SecretKeySpec(Base64.decode(urlSafe, Base64.URL_SAFE | Base64.NO_WRAP), "AES");
    }
}
