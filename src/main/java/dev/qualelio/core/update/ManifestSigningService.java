/*
 * Computes and checks HMAC-SHA256 signatures of manifest text, keyed by a UTF-8 string held for
 * the object's lifetime. `sign` yields lowercase hex, `verify` re-signs the content and compares,
 * and `createSignedManifest` appends the signature as a trailing line.
 */
package dev.qualelio.core.update;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ManifestSigningService {
    private static final String ALGORITHM = "HmacSHA256";

    private final String signingKey;

    public ManifestSigningService(String signingKey) {
        this.signingKey = signingKey;
    }

    public String sign(String manifestContent) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            // A fresh Mac is built and keyed on each call, so calls share no Mac state.
            mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] hash = mac.doFinal(manifestContent.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to sign manifest", e);
        }
    }

    public boolean verify(String manifestContent, String signature) {
        if (signature == null || signature.isBlank()) {
            return false;
        }

        String expected = sign(manifestContent);
        // Trimming and lowercasing let a signature with surrounding whitespace or uppercase hex
        // still match.
        String provided = signature.trim();
        byte[] left = expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        byte[] right = provided.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(left, right);
    }

    public String createSignedManifest(String manifestContent) {
        String signature = sign(manifestContent);
        // The 32-byte HMAC becomes 64 hex characters after "Signature: ".
        return manifestContent + "\nSignature: " + signature;
    }
}
