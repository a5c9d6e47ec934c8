/*
 * Reads a whole asset file into a UTF-8 string; the JSON settings loaders use it.
 */
package com.ssd.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AssetsUtils {
    /**
     * The whole text of an asset; a missing asset throws.
     */
    public static String getAllFileData(Context context, String name) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream stream = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream. The bytes are
            // decoded once, at the end, so a multi-byte character split across two chunks still
            // decodes.
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
