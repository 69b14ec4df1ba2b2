/*
 * Maps 0–15 to lowercase hex digits; other values give '\0'.
 */
package unnamed;

final class HexUtil {

	public static char toHexDigit(int i, int casing) {
		if (i >= 16 || i < 0)
			return '\0';
		if (i < 10)
			return (char) (i + 48);
		else
			return (char) (i + 87);
	}
}
