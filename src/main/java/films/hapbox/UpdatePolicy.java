/*
 * Validates update metadata, then checks a downloaded file's size and SHA-256 digest against it.
 * matches builds lowercase hex, the only hex form valid accepts.
 */
package films.hapbox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class UpdatePolicy {

    private UpdatePolicy() {
    }

    /**
     * Accepts versions like 1.2.3, 1.2.3-rc.1 or 1.2.3+b7, a build time from 1 to 2,100,000,000, a
     * size up to 200 MiB and exactly 64 lowercase hex digits, so uppercase fails.
     */
    public static boolean valid(String version, long buildTime, long size, String sha256) {
        return version != null
                && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")
                && buildTime > 0L && buildTime <= 2_100_000_000L
                && size > 0L && size <= 200L * 1024L * 1024L
                && sha256 != null && sha256.matches("[0-9a-f]{64}");
    }

    public static boolean matches(long expectedSize, long actualSize, byte[] actualSha256, String expectedHex) {
        StringBuilder actual = new StringBuilder();
        for (byte value : actualSha256) {
            actual.append(String.format("%02x", value));
        }
        // MessageDigest.isEqual compares the hex bytes without stopping at the first difference.
        return actualSize == expectedSize && MessageDigest.isEqual(
                actual.toString().getBytes(StandardCharsets.US_ASCII),
                expectedHex.getBytes(StandardCharsets.US_ASCII));
    }
}
