/*
 * Protects the five secret fields of KsefImportConfig in place. encryptSensitiveFields and
 * decryptEncryptedFields pass each field through encrypt or decrypt, which share cipher and the
 * key read by key(). A stored value is ENC: followed by the Base64 of a fresh IV and the GCM
 * output, that is, the ciphertext followed by its 128-bit tag. The key file is created whenever it
 * is missing, so deleting it yields a new key, and every value encrypted before then fails to
 * decrypt with an IOException.
 */
package com.valdador.plugin.plusksef.configuration;

import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the sensitive fields of a configuration before it is saved and decrypts them when it
 * is read. AES-256-GCM with a key kept in the host's home folder, outside the configuration file;
 * the key is created on first use. Encrypted values carry the ENC: prefix, so a value that is
 * already encrypted is left as it is and a plain value is read as it is.
 */
public final class KsefConfigSensitiveFieldsCrypto {

    private static final String PREFIX = "ENC:";
    /**
     * Resolved under the directory in the plusworkflow.home system property. An unset property
     * makes Paths.get throw a NullPointerException.
     */
    private static final Path KEY_FILE = Paths.get("files", "ksef", "config-crypto.key");
    /**
     * Twelve bytes is the usual GCM nonce size, and decrypt splits stored data at this same
     * offset.
     */
    private static final int IV_LENGTH = 12;

    private KsefConfigSensitiveFieldsCrypto() {
    }

    public static void encryptSensitiveFields(KsefImportConfig config) throws IOException {
        config.setTokenAuth(encrypt(config.getTokenAuth()));
        config.setQualifiedSignatureCertificate(encrypt(config.getQualifiedSignatureCertificate()));
        config.setQualifiedSignaturePrivateKey(encrypt(config.getQualifiedSignaturePrivateKey()));
        config.setOfflineCertificate(encrypt(config.getOfflineCertificate()));
        config.setOfflineCertificatePrivateKey(encrypt(config.getOfflineCertificatePrivateKey()));
    }

    public static void decryptEncryptedFields(KsefImportConfig config) throws IOException {
        config.setTokenAuth(decrypt(config.getTokenAuth()));
        config.setQualifiedSignatureCertificate(decrypt(config.getQualifiedSignatureCertificate()));
        config.setQualifiedSignaturePrivateKey(decrypt(config.getQualifiedSignaturePrivateKey()));
        config.setOfflineCertificate(decrypt(config.getOfflineCertificate()));
        config.setOfflineCertificatePrivateKey(decrypt(config.getOfflineCertificatePrivateKey()));
    }

    private static String encrypt(String value) throws IOException {
        // Skipping prefixed values keeps a second save from encrypting an already encrypted value
        // again.
        if (value == null || value.startsWith(PREFIX)) {
            return value;
        }
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call means equal texts encrypt differently. Reusing an IV
        // with the same key would break GCM's guarantees.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv, value.getBytes(StandardCharsets.UTF_8));
        // IV and ciphertext are packed into one buffer before Base64. For example, a 5-byte value
        // gives 12 + 5 + 16 = 33 bytes.
        return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    private static String decrypt(String value) throws IOException {
        // Values without the prefix, such as fields saved unencrypted, are returned unchanged.
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
        // The first 12 bytes are the IV. The rest is ciphertext with the tag at its end, which
        // doFinal checks.
        byte[] iv = Arrays.copyOf(data, IV_LENGTH);
        return new String(cipher(Cipher.DECRYPT_MODE, iv, Arrays.copyOfRange(data, IV_LENGTH, data.length)), StandardCharsets.UTF_8);
    }

    private static byte[] cipher(int mode, byte[] iv, byte[] input) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A wrong key or an altered value makes doFinal throw AEADBadTagException, a
            // GeneralSecurityException that is rethrown below as an IOException.
            cipher.init(mode, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot process a sensitive configuration field", e);
        }
    }

    /**
     * synchronized so that two threads in this JVM do not both create and write the key file at
     * once. The file is read again on every cipher call.
     */
    private static synchronized byte[] key() throws IOException {
        Path keyFile = Paths.get(System.getProperty("plusworkflow.home")).resolve(KEY_FILE);
        if (!Files.exists(keyFile)) {
            // 32 random bytes give an AES-256 key.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.createDirectories(keyFile.getParent());
            // The key is stored as Base64 text and decoded on read.
            Files.write(keyFile, Base64.getEncoder().encode(key));
        }
        return Base64.getDecoder().decode(Files.readAllBytes(keyFile));
    }
}
