/*
 * Checks a detached ECDSA signature over the raw manifest bytes with an EC public key given as
 * Base64 X.509 text, and only then parses the JSON. Once parsed, it checks schema, channel,
 * release ID, the shell version range, the entry activity, the module size and hash format, and
 * that the module URL shares the manifest's HTTPS host and port. Any failed check throws, and a
 * passing manifest becomes an immutable value object.
 */
package org.alredor.shell;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/** Verifies the ECDSA signature of a module manifest and then checks every release field. */
final class SignedModuleManifest {
    static final int SCHEMA = 1;
    static final String CHANNEL = "direct";
    static final String ENTRY_ACTIVITY = "org.alredor.module.ModuleGameActivity";
    /**
     * 160 MiB, that is 167,772,160 bytes.
     */
    static final long MAX_MODULE_BYTES = 160L * 1024L * 1024L;

    final int releaseId;
    final int minimumShellVersion;
    final String entryActivity;
    final URL moduleUrl;
    final long moduleSize;
    final String moduleSha256;

    private SignedModuleManifest(int releaseId, int minimumShellVersion, String entryActivity,
            URL moduleUrl, long moduleSize, String moduleSha256) {
        this.releaseId = releaseId;
        this.minimumShellVersion = minimumShellVersion;
        this.entryActivity = entryActivity;
        this.moduleUrl = moduleUrl;
        this.moduleSize = moduleSize;
        this.moduleSha256 = moduleSha256;
    }

    static SignedModuleManifest verifyAndParse(byte[] manifestBytes, byte[] signatureBytes,
            String trustedSigningKeyText, URL manifestUrl,
            int installedShellVersion) throws Exception {
        // The size is bounded to 1–65,536 bytes before any crypto work, and the signature to
        // 1–4,096 bytes.
        if (manifestBytes == null || manifestBytes.length == 0 || manifestBytes.length > 64 * 1024) {
            throw new SecurityException("Invalid module manifest size");
        }
        if (signatureBytes == null || signatureBytes.length == 0
                || signatureBytes.length > 4 * 1024) {
            throw new SecurityException("Invalid module signature size");
        }
        // A null key is treated the same as a blank one.
        String keyText = trustedSigningKeyText == null ? "" : trustedSigningKeyText.trim();
        if (keyText.isEmpty()) {
            throw new SecurityException("Module signing key is not configured");
        }
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        PublicKey key = keyFactory.generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(keyText)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The exact received bytes are signed, so the JSON is read only after they are
        // authenticated.
        verifier.update(manifestBytes);
        if (!verifier.verify(decodeSignature(signatureBytes))) {
            throw new SecurityException("Module manifest signature is invalid");
        }

        // getInt, getString and getJSONObject throw if a field is missing or has the wrong type.
        JSONObject root = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        if (root.getInt("schema") != SCHEMA) {
            throw new SecurityException("Unsupported module manifest schema");
        }
        if (!CHANNEL.equals(root.getString("channel"))) {
            throw new SecurityException("Wrong module channel");
        }
        int releaseId = root.getInt("releaseId");
        int minimumShellVersion = root.getInt("minimumShellVersion");
        String entryActivity = root.getString("entryActivity");
        if (releaseId <= 0) throw new SecurityException("Invalid module release ID");
        // With installed version 12, a minimum of 12 passes, 13 fails, and 0 fails.
        if (minimumShellVersion < 1 || minimumShellVersion > installedShellVersion) {
            throw new SecurityException("This update requires a newer installed shell");
        }
        if (!ENTRY_ACTIVITY.equals(entryActivity)) {
            throw new SecurityException("Unexpected module entry Activity");
        }

        JSONObject module = root.getJSONObject("module");
        URL moduleUrl = new URL(module.getString("url"));
        long moduleSize = module.getLong("size");
        // Lowercased with Locale.US, so uppercase hex is accepted. The pattern then requires
        // exactly 64 hex digits.
        String moduleSha256 = module.getString("sha256").toLowerCase(Locale.US);
        if (moduleSize <= 0 || moduleSize > MAX_MODULE_BYTES) {
            throw new SecurityException("Invalid module size");
        }
        if (!moduleSha256.matches("[0-9a-f]{64}")) {
            throw new SecurityException("Invalid module SHA-256");
        }
        // The URL rules are checked last, after the signature and field checks.
        requireTrustedUrl(manifestUrl, moduleUrl);
        return new SignedModuleManifest(releaseId, minimumShellVersion, entryActivity,
                moduleUrl, moduleSize, moduleSha256);
    }

    static void requireTrustedUrl(URL manifestUrl, URL moduleUrl) throws Exception {
        if (!"https".equalsIgnoreCase(manifestUrl.getProtocol())
                || !"https".equalsIgnoreCase(moduleUrl.getProtocol())) {
            throw new SecurityException("Module updates require HTTPS");
        }
        if (!manifestUrl.getHost().equalsIgnoreCase(moduleUrl.getHost())) {
            throw new SecurityException("Module download changed trusted host");
        }
        int manifestPort = manifestUrl.getPort() >= 0 ? manifestUrl.getPort() : 443;
        int modulePort = moduleUrl.getPort() >= 0 ? moduleUrl.getPort() : 443;
        // A module URL that carries user info is rejected even when the host and port match.
        if (manifestPort != modulePort || moduleUrl.getUserInfo() != null) {
            throw new SecurityException("Module download URL is not trusted");
        }
    }

    private static byte[] decodeSignature(byte[] signatureBytes) {
        // Decoded as ASCII and trimmed. The pattern allows only the Base64 alphabet, padding and
        // line breaks, which the MIME decoder skips. For SHA256withECDSA, the decoded bytes are
        // the DER-encoded signature.
        String signatureText = new String(signatureBytes, StandardCharsets.US_ASCII).trim();
        if (!signatureText.matches("[A-Za-z0-9+/=\\r\\n]+")) {
            throw new SecurityException("Invalid signature encoding");
        }
        return Base64.getMimeDecoder().decode(signatureText);
    }
}
