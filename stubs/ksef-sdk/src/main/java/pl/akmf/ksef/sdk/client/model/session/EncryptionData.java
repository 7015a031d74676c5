/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.session;

/** A fresh AES-256 key and IV, and the same pair as sent to KSeF (key RSA-encrypted, both Base64). */
public record EncryptionData(byte[] cipherKey, byte[] cipherIv, EncryptionInfo encryptionInfo) {
}
