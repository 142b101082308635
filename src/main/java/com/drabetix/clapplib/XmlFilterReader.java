package com.drabetix.clapplib;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Passes text through while dropping the characters that XML 1.0 does not allow (control
 * characters other than tab, line feed and carriage return, and U+FFFE / U+FFFF).
 */
public class XmlFilterReader extends FilterReader {

    public XmlFilterReader(Reader in) {
        super(in);
    }

    static boolean isLegal(int c) {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
    }

    @Override
    public int read() throws IOException {
        int c;
        do {
            c = in.read();
        } while (c != -1 && !isLegal(c));
        return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int kept;
        do {
            int count = in.read(cbuf, off, len);
            if (count == -1) {
                return -1;
            }
            kept = 0;
            for (int i = off; i < off + count; i++) {
                if (isLegal(cbuf[i])) {
                    cbuf[off + kept++] = cbuf[i];
                }
            }
        } while (kept == 0 && len > 0);
        return kept;
    }
}
