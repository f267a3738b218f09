/*
 * Checks that SignedModuleManifest.verifyAndParse accepts a correctly signed manifest and refuses
 * tampered or out-of-policy ones. Each test builds manifest JSON by string concatenation and signs
 * its UTF-8 bytes with SHA256withECDSA. It passes the Base64 signature, the Base64 public key, the
 * manifest URL and the shell version 4360362 to the parser. Refusal is expected as a
 * SecurityException.
 */
package org.alredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignedModuleManifestTest {
    private static final String MANIFEST_URL = "https://updates.example/downloads/client/Newest/android-module/manifest.json";
    private static final String MODULE_URL = "https://updates.example/downloads/client/Newest/android-module/client-3.apk";
    /**
     * The hex digest is 2 + 48 + 14 = 64 lowercase characters; substring(1) gives a 63-character
     * value that must be refused.
     */
    private static final String SHA = "ab" + "0123456789abcdef".repeat(3) + "0123456789abcd";

    /**
     * JUnit makes a new instance for each test method, so each test signs and verifies with its
     * own fresh P-256 key pair.
     */
    private final KeyPair keys;

    public SignedModuleManifestTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
    }

    private static String manifest(int schema, String channel, int minimumShell, String entry,
            String url, long size, String sha256) {
        // Values are inserted unescaped, so arguments must not contain quotes; releaseId is always
        // 3.
        return "{\"schema\":" + schema + ",\"channel\":\"" + channel + "\",\"releaseId\":3,"
                + "\"minimumShellVersion\":" + minimumShell + ",\"entryActivity\":\"" + entry + "\","
                + "\"module\":{\"url\":\"" + url + "\",\"size\":" + size + ",\"sha256\":\"" + sha256 + "\"}}";
    }

    private static String manifest(String url, long size, String sha256) {
        return manifest(1, "direct", 4360362, SignedModuleManifest.ENTRY_ACTIVITY, url, size, sha256);
    }

    private byte[] sign(String text) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        // Returns the Base64 text of the DER signature as bytes, which is the form verifyAndParse
        // is given here.
        return Base64.getEncoder().encode(signer.sign());
    }

    private SignedModuleManifest parse(String text, byte[] signature) throws Exception {
        return SignedModuleManifest.verifyAndParse(text.getBytes(StandardCharsets.UTF_8), signature,
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                new URL(MANIFEST_URL), 4360362);
    }

    @Test
    public void validManifestParses() throws Exception {
        // The digest is sent uppercase but expected back lowercase in moduleSha256.
        String text = manifest(MODULE_URL, 354, SHA.toUpperCase());
        SignedModuleManifest parsed = parse(text, sign(text));

        assertEquals(3, parsed.releaseId);
        assertEquals(new URL(MODULE_URL), parsed.moduleUrl);
        assertEquals(354, parsed.moduleSize);
        assertEquals(SHA, parsed.moduleSha256);
    }

    @Test
    public void untrustedManifestsAreRefused() throws Exception {
        String good = manifest(MODULE_URL, 354, SHA);
        // The signature covers a size of 355 while the manifest says 354, so only the signature
        // check can refuse this one.
        assertRefused(good, sign(good.replace("354", "355")));
        // Each case below is correctly signed, so refusal comes from content alone: schema,
        // channel, entry activity, a minimum shell version one above the given 4360362, size 0 or
        // over the maximum, a short digest, or a module URL with http, another host, an explicit
        // port or user info.
        for (String text : new String[] {
                manifest(2, "direct", 4360362, SignedModuleManifest.ENTRY_ACTIVITY, MODULE_URL, 354, SHA),
                manifest(1, "beta", 4360362, SignedModuleManifest.ENTRY_ACTIVITY, MODULE_URL, 354, SHA),
                manifest(1, "direct", 4360362, "org.alredor.module.Other", MODULE_URL, 354, SHA),
                manifest(1, "direct", 4360363, SignedModuleManifest.ENTRY_ACTIVITY, MODULE_URL, 354, SHA),
                manifest(MODULE_URL, 0, SHA),
                manifest(MODULE_URL, SignedModuleManifest.MAX_MODULE_BYTES + 1, SHA),
                manifest(MODULE_URL, 354, SHA.substring(1)),
                manifest(MODULE_URL.replace("https:", "http:"), 354, SHA),
                manifest(MODULE_URL.replace("updates.example", "cache.example"), 354, SHA),
                manifest(MODULE_URL.replace("updates.example", "updates.example:8443"), 354, SHA),
                manifest(MODULE_URL.replace("updates.example", "user@updates.example"), 354, SHA)}) {
            assertRefused(text, sign(text));
        }
    }

    private void assertRefused(String text, byte[] signature) throws Exception {
        try {
            parse(text, signature);
            // fail throws an AssertionError rather than a SecurityException, so an accepted
            // manifest escapes the catch and fails the test.
            fail("accepted " + text);
        } catch (SecurityException expected) {
            // refused
        }
    }
}
