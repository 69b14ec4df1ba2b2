/*
 * JSON array of hosts, history, services and accounts, handed on to org.json.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArray {

    final JSONArray json;

    public JsonArray() {
        json = new JSONArray();
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int size() {
        return json.length();
    }

    public String get(int index) throws GatewayException {
        try {
            return json.get(index).toString();
        } catch (JSONException e) {
            throw new GatewayException(e.getMessage());
        }
    }

    public JsonObject getObject(int index) throws GatewayException {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new GatewayException(e.getMessage());
        }
    }

    public void add(Object value) {
        json.put(value instanceof JsonObject ? ((JsonObject) value).json : value);
    }
}
