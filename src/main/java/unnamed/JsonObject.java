/*
 * JSON object of the config, the status reply and the saved state, handed on to org.json.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {

    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    public JsonObject(String text) throws GatewayException {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new GatewayException(e.getMessage());
        }
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    /**
     * Gives the value's text whatever its JSON type.
     */
    public String getString(String key) throws GatewayException {
        try {
            return json.get(key).toString();
        } catch (JSONException e) {
            throw new GatewayException(e.getMessage());
        }
    }

    /**
     * Reads a boolean or the string "true" / "false".
     */
    public boolean getBoolean(String key) throws GatewayException {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new GatewayException(e.getMessage());
        }
    }

    public JsonArray getArray(String key) throws GatewayException {
        try {
            return new JsonArray(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new GatewayException(e.getMessage());
        }
    }

    public void put(String key, Object value) throws GatewayException {
        if (value instanceof JsonArray) {
            value = ((JsonArray) value).json;
        } else if (value instanceof JsonObject) {
            value = ((JsonObject) value).json;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new GatewayException(e.getMessage());
        }
    }

    public String toString() {
        return json.toString();
    }
}
