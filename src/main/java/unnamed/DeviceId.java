/*
 * Makes the device code that AppConfig saves and sends as "code" with each gateway request.
 */
package unnamed;

import java.util.Random;

final class DeviceId {

    static String create() {
        long time = System.currentTimeMillis();
        Random random = new Random(time);
        StringBuffer code = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            int digit = i < 8 ? (int) (time >> (28 - 4 * i)) & 15 : random.nextInt(16);
            code.append(HexUtil.toHexDigit(digit, 0));
        }
        return code.toString();
    }
}
