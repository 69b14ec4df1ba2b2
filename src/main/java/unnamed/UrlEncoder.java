/*
 * Encodes a string for URL form data. Letters, digits and the characters in " -_.*" pass through,
 * with space turned into "+". Every other character is converted to bytes in the given charset and
 * written as percent escapes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {

    private static String safeChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.*";

    /**
     * Returns the input object itself when nothing had to change. A null s throws, and an unknown
     * charset name makes the writer constructor throw UnsupportedEncodingException.
     */
    public static String encode(String s, String enc)
            throws UnsupportedEncodingException {
        boolean needToChange = false;
        boolean wroteUnencodedChar = false;
        // Only the starting capacity of the byte buffer; the buffer grows as needed.
        int maxBytesPerChar = 10;
        StringBuffer out = new StringBuffer(s.length());
        ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
        OutputStreamWriter writer = new OutputStreamWriter(buf, enc);
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (isUnreserved(c)) {
                if (c == ' ') {
                    c = '+';
                    needToChange = true;
                }
                out.append((char) c);
                wroteUnencodedChar = true;
            } else {
                try {
                    // After a run of plain characters, a fresh writer starts the next escaped run
                    // from clean encoder state instead of reusing the previous writer.
                    if (wroteUnencodedChar) {
                        writer = new OutputStreamWriter(buf, enc);
                        wroteUnencodedChar = false;
                    }

                    writer.write(c);

                    // a high surrogate followed by a low surrogate is encoded as one character
                    if (c >= 0xd800 && c <= 0xdbff) {
                        if (i + 1 < s.length()) {
                            int d = s.charAt(i + 1);
                            if (d >= 0xdc00 && d <= 0xdfff) {
                                writer.write(d);
                                i++;
                            }
                        }
                    }

                    writer.flush();
                    
                } catch (IOException e) {
                    buf.reset();
                    continue;
                }
                // Example with UTF-8: "é" becomes the bytes 0xC3 0xA9. Each byte is written as %
                // followed by its high and low nibble digits: C and 3, then A and 9.
                byte[] bytes = buf.toByteArray();
                for (int j = 0; j < bytes.length; j++) {
                    out.append('%');
                    out.append(HexUtil.toHexDigit((bytes[j] >> 4) & 0xf, 16));
                    out.append(HexUtil.toHexDigit(bytes[j] & 0xf, 16));
                }
                buf.reset();
                needToChange = true;
            }
        }
        return (needToChange ? out.toString() : s);
    }

    /**
     * Linear search of the fixed set; anything outside it, including non-ASCII letters, gets
     * encoded.
     */
    private static boolean isUnreserved(int c) {
        int n = safeChars.length();
        boolean found = false;
        for (int i = 0; i < n; i++) {
            if (safeChars.charAt(i) == c) {
                found = true;
                break;
            }
        }
        return found;
    }
}
