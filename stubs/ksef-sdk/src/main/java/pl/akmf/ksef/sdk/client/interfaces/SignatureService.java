/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.interfaces;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface SignatureService {

    /** The XML document with an enveloped XML-DSig signature (SHA-256, certificate in KeyInfo). */
    String sign(byte[] xml, X509Certificate certificate, PrivateKey privateKey) throws Exception;
}
