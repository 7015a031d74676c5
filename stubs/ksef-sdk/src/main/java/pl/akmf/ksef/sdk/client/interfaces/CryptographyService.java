/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.interfaces;

import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;

import java.time.Instant;

/** Failures (no usable KSeF public key, bad key or padding) are thrown as IllegalStateException. */
public interface CryptographyService {

    /** A new random AES-256 key and IV on every call; the key is RSA-OAEP-SHA256 encrypted for KSeF. */
    EncryptionData getEncryptionData();

    /** RSA-OAEP-SHA256 of {@code token|epochMillis} with the KSeF token-encryption key. */
    byte[] encryptKsefTokenWithRSAUsingPublicKey(String token, Instant timestamp);

    /** Size and Base64 SHA-256 of the content. */
    FileMetadata getMetaData(byte[] content);

    /** AES-256-CBC with PKCS#7 padding. */
    byte[] encryptBytesWithAES256(byte[] content, byte[] cipherKey, byte[] cipherIv);

    byte[] decryptBytesWithAES256(byte[] encrypted, byte[] cipherKey, byte[] cipherIv);
}
