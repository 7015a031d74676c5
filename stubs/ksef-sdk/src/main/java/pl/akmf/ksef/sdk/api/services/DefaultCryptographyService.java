/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api.services;

import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.auth.PublicKeyCertificate;
import pl.akmf.ksef.sdk.client.model.auth.PublicKeyCertificateUsage;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

/** Encrypts with the public keys KSeF publishes (fetched once through the client). */
public class DefaultCryptographyService implements CryptographyService {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final OAEPParameterSpec OAEP_SHA256 = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT);

    private final KSeFClient ksefClient;
    private final Map<PublicKeyCertificateUsage, PublicKey> publicKeys = new EnumMap<>(PublicKeyCertificateUsage.class);

    public DefaultCryptographyService(KSeFClient ksefClient) {
        this.ksefClient = ksefClient;
    }

    @Override
    public EncryptionData getEncryptionData() {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        byte[] encryptedKey = encryptWithRsa(PublicKeyCertificateUsage.SYMMETRIC_KEY_ENCRYPTION, key);
        Base64.Encoder base64 = Base64.getEncoder();
        return new EncryptionData(key, iv, new EncryptionInfo(base64.encodeToString(encryptedKey), base64.encodeToString(iv)));
    }

    @Override
    public byte[] encryptKsefTokenWithRSAUsingPublicKey(String token, Instant timestamp) {
        return encryptWithRsa(PublicKeyCertificateUsage.KSEF_TOKEN_ENCRYPTION,
                (token + "|" + timestamp.toEpochMilli()).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public FileMetadata getMetaData(byte[] content) {
        try {
            return new FileMetadata(content.length, Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] encryptBytesWithAES256(byte[] content, byte[] cipherKey, byte[] cipherIv) {
        return aes(Cipher.ENCRYPT_MODE, content, cipherKey, cipherIv);
    }

    @Override
    public byte[] decryptBytesWithAES256(byte[] encrypted, byte[] cipherKey, byte[] cipherIv) {
        return aes(Cipher.DECRYPT_MODE, encrypted, cipherKey, cipherIv);
    }

    private static byte[] aes(int mode, byte[] content, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(content);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-256-CBC failed: " + e.getMessage(), e);
        }
    }

    private byte[] encryptWithRsa(PublicKeyCertificateUsage usage, byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey(usage), OAEP_SHA256);
            return cipher.doFinal(content);
        } catch (GeneralSecurityException | ApiException e) {
            throw new IllegalStateException("RSA-OAEP encryption with the KSeF key failed: " + e.getMessage(), e);
        }
    }

    private synchronized PublicKey publicKey(PublicKeyCertificateUsage usage) throws ApiException, GeneralSecurityException {
        if (!publicKeys.containsKey(usage)) {
            for (PublicKeyCertificate certificate : ksefClient.retrievePublicKeyCertificate()) {
                if (certificate.getUsage() != null && certificate.getUsage().contains(usage)) {
                    publicKeys.put(usage, CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.getDecoder().decode(certificate.getCertificate()))).getPublicKey());
                    break;
                }
            }
        }
        PublicKey key = publicKeys.get(usage);
        if (key == null) {
            throw new ApiException("KSeF publishes no public key certificate for " + usage.getValue());
        }
        return key;
    }
}
