/*
 * Checked exception thrown by the JSON classes when a text is no JSON object or a key is missing.
 */
package unnamed;

public class GatewayException extends Exception {

    public GatewayException(String message) {
        super(message);
    }
}
