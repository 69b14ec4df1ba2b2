/*
 * Text helpers for what the gateway sends.
 */
package unnamed;

final class TextUtil {

    /**
     * Makes every line end a single '\n', for the status items and the JSON parser.
     */
    static String normalize(String text) {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    continue;
                }
                c = '\n';
            }
            result.append(c);
        }
        return result.toString();
    }
}
