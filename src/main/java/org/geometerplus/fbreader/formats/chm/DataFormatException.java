/*
 * Signals malformed data as an IOException, with or without a message.
 */
package org.geometerplus.fbreader.formats.chm;

import java.io.IOException;

public class DataFormatException extends IOException {

    public DataFormatException() {
    }

    public DataFormatException(String msg) {
        super(msg);
    }
}
