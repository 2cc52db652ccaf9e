/*
 * Derives a key from a passphrase, then seals and opens values with it. deriveKey gives the Base64
 * key that encrypt and decrypt take. randomBase64 can produce salts. sha256 hashes text to hex.
 */
package com.talnonex.utils;

import com.talnonex.domain.models.CloudCipherModel;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.CloudPassphraseException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado de los secretos de la nube. The key is derived with PBKDF2WithHmacSHA256 (256 bits) from
 * the passphrase and the Base64 salt, and records are sealed with AES/GCM (12-byte iv, 128-bit
 * tag) using the record id as associated data. Keys, salts, ivs and ciphertexts travel as standard
 * Base64, so every device with the same passphrase reads what another wrote.
 */
public final class CloudCryptoUtils {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 256 bits are 32 bytes, which is a 44-character Base64 key and selects AES-256.
     */
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    /**
     * GCM appends the tag to the ciphertext: a 10-byte value seals to 26 bytes.
     */
    private static final int TAG_BITS = 128;

    private CloudCryptoUtils() {
    }

    /**
     * Devuelve la clave en Base64.
     */
    public static String deriveKey(String passphrase, String salt, int iterations) {
        // The salt is decoded here, outside the try, so bad Base64 or an invalid iteration count
        // throws without being wrapped.
        var spec = new PBEKeySpec(passphrase.toCharArray(), Base64.getDecoder().decode(salt), iterations, KEY_BITS);
        try {
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException exception) {
            throw new BusinessException("PBKDF2WithHmacSHA256 no está disponible", exception);
        } finally {
            // This runs on success and on failure, clearing the spec's copy of the password.
            spec.clearPassword();
        }
    }

    public static CloudCipherModel encrypt(String key, String id, String value) {
        var iv = new byte[IV_BYTES];
        // Every call gets a new random iv; under GCM, reusing an iv with the same key breaks
        // confidentiality.
        RANDOM.nextBytes(iv);
        try {
            var ciphertext = cipher(Cipher.ENCRYPT_MODE, key, id, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The iv is stored with the ciphertext because decrypt needs the same iv.
            return new CloudCipherModel(Base64.getEncoder().encodeToString(iv), Base64.getEncoder().encodeToString(ciphertext));
        } catch (GeneralSecurityException exception) {
            throw new BusinessException("No se pudo cifrar el secreto <%s>".formatted(id), exception);
        }
    }

    /**
     * A wrong key, or a cipher written for another id, throws CloudPassphraseException.
     */
    public static String decrypt(String key, String id, CloudCipherModel cipher) {
        try {
            var iv = Base64.getDecoder().decode(cipher.iv());
            // doFinal checks the tag before returning any plaintext, so a changed iv, ciphertext,
            // key or id fails with AEADBadTagException.
            var plain = cipher(Cipher.DECRYPT_MODE, key, id, iv).doFinal(Base64.getDecoder().decode(cipher.ciphertext()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (AEADBadTagException exception) {
            throw new CloudPassphraseException();
        } catch (GeneralSecurityException exception) {
            // An example is a key that does not decode to 16, 24 or 32 bytes.
            throw new BusinessException("No se pudo descifrar el secreto <%s>".formatted(id), exception);
        }
    }

    /**
     * SHA-256 del texto en UTF-8, en hexadecimal.
     */
    public static String sha256(String value) {
        try {
            // HexFormat.of() writes lowercase, so the result is always 64 lowercase hex
            // characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException exception) {
            throw new BusinessException("SHA-256 no está disponible", exception);
        }
    }

    public static String randomBase64(int bytes) {
        var value = new byte[bytes];
        RANDOM.nextBytes(value);
        // For example, 16 bytes give 24 Base64 characters, in the form deriveKey decodes as a
        // salt.
        return Base64.getEncoder().encodeToString(value);
    }

    private static Cipher cipher(int mode, String key, String id, byte[] iv) throws GeneralSecurityException {
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        // Associated data must be supplied after init and before any data; binding the id means a
        // record opens only under the id it was sealed with.
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
