package com.zalratec.laputa.client.dict.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {
    /**
     * Reads the stream to its end and decodes it; the stream is left open.
     */
    public static String stringFromInputStream(InputStream in, String charsetName)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toString(charsetName);
    }
}
