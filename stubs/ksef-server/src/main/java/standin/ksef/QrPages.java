/* Stand-in for the KSeF server (loopback), not the real service. */
package standin.ksef;

import standin.ksef.Dispatcher.Call;
import standin.ksef.Dispatcher.Reply;
import standin.ksef.KsefState.Invoice;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * The public QR verification pages under {@code /qr}: the invoice page of a QR code I
 * ({@code /qr/invoice/{nip}/{DD-MM-YYYY}/{hash}}) and the certificate page of a QR code II
 * ({@code /qr/certificate/Nip/{contextNip}/{sellerNip}/{serial}/{hash}/{signature}}), checked against the offline
 * certificates the server was started with. Answers are HTML: a {@code div.akmf-alert--success} when all is well,
 * else one {@code div.validation-item} with {@code span.icon-error} and {@code span.text} per failed check.
 */
final class QrPages {
    private final KsefState state;

    QrPages(KsefState state) {
        this.state = state;
    }

    void register(Dispatcher d) {
        d.add("GET", "/qr/invoice/{nip}/{date}/{hash}", this::invoice);
        d.add("GET", "/qr/certificate/{type}/{context}/{seller}/{serial}/{hash}/{signature}", this::certificate);
    }

    private Object invoice(Call c) {
        byte[] hash = digest(c.param("hash"));
        Invoice found = state.invoices.values().stream().filter(i -> i.sellerNip.equals(c.param("nip")) && hash != null
                && Arrays.equals(hash, Base64.getDecoder().decode(i.invoiceHash))).findFirst().orElse(null);
        if (found == null) {
            return page("Weryfikacja faktury", "<div class=\"akmf-alert--error\">Nie znaleziono faktury o podanym skrócie dla NIP sprzedawcy "
                    + html(c.param("nip")) + ".</div>");
        }
        return page("Weryfikacja faktury", "<div class=\"akmf-alert--success\">Faktura znajduje się w KSeF.</div><dl>"
                + item("Numer KSeF", found.ksefNumber) + item("Numer faktury", found.invoiceNumber)
                + item("Data wystawienia", String.valueOf(found.issueDate)) + item("NIP sprzedawcy", found.sellerNip)
                + item("Kwota brutto", found.grossAmount + " " + found.currency) + "</dl>");
    }

    private Object certificate(Call c) {
        List<String> errors = new ArrayList<>();
        String context = c.param("context");
        String seller = c.param("seller");
        if (!"Nip".equals(c.param("type"))) {
            errors.add("Nieobsługiwany typ identyfikatora kontekstu: " + c.param("type"));
        }
        if (!context.matches("\\d{10}") || !seller.matches("\\d{10}")) {
            errors.add("Nieprawidłowy NIP kontekstu lub sprzedawcy");
        }
        X509Certificate certificate = null;
        try {
            BigInteger serial = new BigInteger(c.param("serial"), 16);
            // Only the offline certificates this server was started with can be found, and
            // revocation is never checked, while the real page checks the certificate's status as
            // registered in KSeF.
            certificate = state.options.offlineCertificates.stream().filter(x -> x.getSerialNumber().equals(serial)).findFirst().orElse(null);
        } catch (NumberFormatException e) {
            // reported below as unknown
        }
        if (certificate == null) {
            errors.add("Certyfikat o numerze seryjnym " + c.param("serial") + " nie został wydany w KSeF");
        } else {
            try {
                certificate.checkValidity();
            } catch (Exception e) {
                errors.add("Certyfikat jest nieważny w dniu weryfikacji");
            }
            if (!certificate.getSubjectX500Principal().getName().contains(context)) {
                errors.add("Certyfikat nie został wydany dla NIP kontekstu " + context);
            }
        }
        if (certificate == null || !verifies(c, certificate)) {
            errors.add("Podpis linku nie jest prawidłowy dla certyfikatu");
        }
        if (digest(c.param("hash")) == null) {
            errors.add("Skrót faktury ma nieprawidłowy format (oczekiwano SHA-256 w Base64URL)");
        }
        StringBuilder body = new StringBuilder();
        if (errors.isEmpty()) {
            body.append("<div class=\"akmf-alert--success\">Certyfikat i podpis kodu QR są prawidłowe. Właściciel certyfikatu: ")
                    .append(html(certificate.getSubjectX500Principal().getName())).append("</div>");
        }
        errors.forEach(e -> body.append("<div class=\"validation-item\"><span class=\"icon-error\"></span><span class=\"text\">")
                .append(html(e)).append("</span></div>"));
        return page("Weryfikacja certyfikatu", body.toString());
    }

    /** The signature (last segment) over the link without its scheme and without the signature segment. */
    private static boolean verifies(Call c, X509Certificate certificate) {
        try {
            String path = c.exchange.getRequestURI().getRawPath();
            String signed = c.header("Host") + path.substring(0, path.lastIndexOf('/'));
            Signature signature;
            if ("EC".equals(certificate.getPublicKey().getAlgorithm())) {
                signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            } else {
                signature = Signature.getInstance("RSASSA-PSS");
                signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            }
            signature.initVerify(certificate.getPublicKey());
            signature.update(signed.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getUrlDecoder().decode(c.param("signature")));
        } catch (Exception e) {
            return false;
        }
    }

    /** The 32 bytes of a Base64URL SHA-256 digest, or null. */
    private static byte[] digest(String hash) {
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(hash);
            return bytes.length == 32 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String item(String label, String value) {
        return "<dt>" + label + "</dt><dd>" + html(value) + "</dd>";
    }

    private static Reply page(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html lang=\"pl\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
