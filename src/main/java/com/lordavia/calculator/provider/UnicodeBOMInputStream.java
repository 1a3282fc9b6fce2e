package com.lordavia.calculator.provider;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Drops a leading UTF-8 byte-order mark (EF BB BF); any other start is read as it is.
 */
public class UnicodeBOMInputStream extends FilterInputStream {

    public UnicodeBOMInputStream(InputStream in) throws IOException {
        super(new PushbackInputStream(in, 3));
        PushbackInputStream pushback = (PushbackInputStream) this.in;
        byte[] head = new byte[3];
        int read = 0;
        int n;
        while (read < 3 && (n = pushback.read(head, read, 3 - read)) != -1) {
            read += n;
        }
        boolean bom = read == 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF;
        if (!bom && read > 0) {
            pushback.unread(head, 0, read);
        }
    }
}
