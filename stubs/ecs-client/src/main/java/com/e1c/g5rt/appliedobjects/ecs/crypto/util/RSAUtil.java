// Stub written for this project: the RSA keys, signatures and encryption that the ECS client and
// its server stand-in share.
package com.e1c.g5rt.appliedobjects.ecs.crypto.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class RSAUtil {

    private static final String SIGNATURE = "SHA256withRSA";
    private static final String KEY_WRAP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private RSAUtil() {
    }

    /** A new RSA key pair of 2048 bits. */
    public static KeyPair generateKeyPair() {
        return guard(() -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        });
    }

    /** The public key from the Base64 text of its X.509 encoding. */
    public static PublicKey publicKey(String base64) {
        return guard(() -> KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64))));
    }

    /** The private key from the Base64 text of its PKCS#8 encoding. */
    public static PrivateKey privateKey(String base64) {
        return guard(() -> KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64))));
    }

    public static byte[] sign(byte[] data, PrivateKey key) {
        return guard(() -> {
            Signature signature = Signature.getInstance(SIGNATURE);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        });
    }

    public static boolean verify(byte[] data, byte[] signed, PublicKey key) {
        return guard(() -> {
            Signature signature = Signature.getInstance(SIGNATURE);
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(signed);
        });
    }

    /**
     * Encrypts for the key's owner: with a new AES-GCM key, wrapped with RSA-OAEP. The result is the
     * wrapped key's length, the wrapped key, the IV and the cipher text.
     */
    public static byte[] encrypt(byte[] data, PublicKey key) {
        return guard(() -> {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey secret = generator.generateKey();
            Cipher wrap = Cipher.getInstance(KEY_WRAP);
            wrap.init(Cipher.WRAP_MODE, key);
            byte[] wrapped = wrap.wrap(secret);
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            return ByteBuffer.allocate(4 + wrapped.length + IV_LENGTH + sealed.length)
                    .putInt(wrapped.length).put(wrapped).put(iv).put(sealed).array();
        });
    }

    /** Decrypts what {@link #encrypt} made for the owner of this private key. */
    public static byte[] decrypt(byte[] data, PrivateKey key) {
        return guard(() -> {
            ByteBuffer in = ByteBuffer.wrap(data);
            byte[] wrapped = new byte[in.getInt()];
            byte[] iv = new byte[IV_LENGTH];
            in.get(wrapped).get(iv);
            Cipher unwrap = Cipher.getInstance(KEY_WRAP);
            unwrap.init(Cipher.UNWRAP_MODE, key);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY),
                    new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, in.position(), in.remaining());
        });
    }

    private interface Operation<T> {
        T run() throws GeneralSecurityException;
    }

    private static <T> T guard(Operation<T> operation) {
        try {
            return operation.run();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
