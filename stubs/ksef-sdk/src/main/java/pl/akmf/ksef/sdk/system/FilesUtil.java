/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class FilesUtil {

    private FilesUtil() {
    }

    /** A ZIP with one entry per map entry (name -> content), in map order. */
    public static byte[] createZip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Exactly partsCount consecutive byte ranges of near-equal size that join back to the input. */
    public static List<byte[]> splitZip(int partsCount, byte[] zipBytes) {
        List<byte[]> parts = new ArrayList<>();
        for (int i = 0; i < partsCount; i++) {
            parts.add(Arrays.copyOfRange(zipBytes, (int) ((long) i * zipBytes.length / partsCount),
                    (int) ((long) (i + 1) * zipBytes.length / partsCount)));
        }
        return parts;
    }

    /** Entry name -> content of every file in the ZIP. */
    public static Map<String, byte[]> unzip(byte[] zipBytes) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    files.put(entry.getName(), zip.readAllBytes());
                }
            }
        }
        return files;
    }
}
