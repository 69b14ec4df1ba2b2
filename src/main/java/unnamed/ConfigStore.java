/*
 * Persists the shared AppConfig in a MIDP record store as compressed JSON. loadConfig fills the
 * singleton from every stored record, each decoded by parseRecord. saveConfig replaces the store
 * contents with one record built by serializeConfig. The two JSON layouts must stay in step: every
 * key serializeConfig writes is read back by parseRecord under the same name, with maxchar,
 * last_send, last_check_status and smsfee kept as strings. Compression and decompression are
 * delegated to Account.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigStore
{
    /**
     * Changing this name makes earlier saved settings unreachable, because loadConfig would then
     * create and read a new empty store.
     */
    private static String storeName;
    
    static {
        ConfigStore.storeName = "O4F_v" + "2.0.0";
    }
    
    public static AppConfig loadConfig() {
        // createInstance runs first so parseRecord's getSettings call sees an instance. If the
        // store is empty or cannot be opened, the blank defaults are returned.
        AppConfig settings = AppConfig.createInstance();
        try {
            // Opens the store, creating it if needed; authmode 0 is RecordStore.AUTHMODE_PRIVATE,
            // limiting it to this suite.
            final RecordStore store = RecordStore.openRecordStore(ConfigStore.storeName, true, 0, false);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Every record is parsed into the same instance, so with several records the later
            // ones overwrite earlier fields; saveConfig normally leaves exactly one.
            while (records.hasNextElement()) {
                settings = parseRecord(records.nextRecord(), true);
            }
            records.destroy();
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        return settings;
    }
    
    /**
     * RecordStoreException is swallowed here, so the caller gets no sign of a failed save.
     */
    public static void saveConfig() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            // serialized first, so a failure leaves the saved records in place
            final byte[] data = serializeConfig();
            if (data == null) {
                return;
            }
            store = RecordStore.openRecordStore(ConfigStore.storeName, true, 0, true);
            records = store.enumerateRecords(null, null, false);
            // All old records are deleted before the new one is added, leaving a single record for
            // loadConfig.
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            store.addRecord(data, 0, data.length);
        }
        catch (RecordStoreException ex) {
        }
        finally {
            // The null checks cover the early return and any failure before the enumeration or the
            // store was opened.
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex) {}
            }
        }
    }
    
    /**
     * Decodes one stored record onto the shared settings and returns them. Keys are read in a
     * fixed order, and a missing or mistyped key raises JSONException. Fields set before it keep
     * their new values, later ones keep what the instance already had, and the error is printed to
     * System.err. A null decompressed text leaves the settings untouched.
     */
    private static AppConfig parseRecord(final byte[] data, final boolean fromStore) {
        final AppConfig settings = AppConfig.getSettings();
        try {
            final String text = Account.decompressToString(data);
            if (text != null) {
                final JSONObject jsonObject = new JSONObject(text);
                settings.setBuild(jsonObject.getString("cfg_build"));
                settings.setVibration(jsonObject.getInt("vibration"));
                settings.setSignature(jsonObject.getString("signature"));
                final JSONArray historyArray = jsonObject.getJSONArray("history");
                final Vector<String> history = new Vector<String>();
                for (int i = 0; i < historyArray.length(); ++i) {
                    history.addElement(historyArray.getString(i));
                }
                settings.setHistory(history);
                final JSONArray hostsArray = jsonObject.getJSONArray("hosts");
                final Vector<String> hosts = new Vector<String>();
                for (int j = 0; j < hostsArray.length(); ++j) {
                    hosts.addElement(hostsArray.getString(j));
                }
                settings.setHosts(hosts);
                // Runs after setHosts, so the saved active host replaces the first-host default
                // that setHosts chose.
                settings.setActiveHost(jsonObject.getString("active_host"));
                final JSONArray servicesArray = jsonObject.getJSONArray("services");
                final Vector<Service> services = new Vector<Service>();
                for (int k = 0; k < servicesArray.length(); ++k) {
                    final JSONObject serviceObject = servicesArray.getJSONObject(k);
                    // Uses the same encoding as serializeConfig: maxchar is a decimal string, and
                    // shortcut is a one-character string of which only the first char is kept.
                    final Service service = new Service(serviceObject.getString("id"), serviceObject.getString("name"), serviceObject.getString("shortcut").charAt(0), Integer.parseInt(serviceObject.getString("maxchar")));
                    final JSONArray accountsArray = serviceObject.getJSONArray("accounts");
                    final Vector<Account> accounts = new Vector<Account>();
                    for (int l = 0; l < accountsArray.length(); ++l) {
                        final JSONObject accountObject = accountsArray.getJSONObject(l);
                        final String username = accountObject.getString("username");
                        final String password = accountObject.getString("password");
                        final String quota = accountObject.getString("quota");
                        // last_send is stored as a string and parsed to a long; a non-numeric
                        // value throws NumberFormatException, which this method does not catch.
                        final long lastSend = Long.parseLong(accountObject.getString("last_send"));
                        final String cookie = accountObject.getString("cookie");
                        final Account account = new Account(service, username, password);
                        account.setRemainingQuota(quota);
                        account.setLastSendTime(lastSend);
                        account.setCookie(cookie);
                        accounts.addElement(account);
                    }
                    // Each service gets an account list built fresh here. The whole service list
                    // is then replaced, not merged as applyServerConfig does.
                    service.setAccounts(accounts);
                    services.addElement(service);
                }
                settings.setServices(services);
                settings.setToken(jsonObject.getString("token"));
                settings.setCode(jsonObject.getString("code"));
                settings.setExpireDate(jsonObject.getString("expire_date"));
                settings.setLastCheckStatus(Long.parseLong(jsonObject.getString("last_check_status")));
                // serializeConfig writes this flag as the string true or false; org.json's
                // getBoolean accepts those strings as well as JSON booleans.
                settings.setSmsFee(jsonObject.getBoolean("smsfee"));
                settings.setSmsServer(jsonObject.getString("sms_server"));
                settings.setSmsPrice(jsonObject.getString("sms_price"));
                settings.setSmsSyntax(jsonObject.getString("sms_syntax"));
            }
        }
        catch (JSONException ex) {
            System.err.print(ex);
        }
        return settings;
    }
    
    /**
     * Builds the JSON snapshot of the settings and compresses it. A JSONException yields null,
     * which saveConfig treats as nothing to write, so the stored record stays as it was.
     */
    private static byte[] serializeConfig() {
        final AppConfig settings = AppConfig.getSettings();
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cfg_build", AppConfig.getBuild());
            // Vibration goes in as a JSON number to match getInt in parseRecord. maxchar,
            // last_send and last_check_status are written as decimal strings to match their parse
            // calls.
            jsonObject.put("vibration", new Integer(settings.getVibration()));
            jsonObject.put("signature", settings.getSignature());
            jsonObject.put("active_host", settings.getActiveHost());
            final JSONArray historyArray = new JSONArray();
            final Vector<String> history = settings.getHistory();
            for (int i = 0; i < history.size(); ++i) {
                historyArray.put(history.elementAt(i));
            }
            jsonObject.put("history", historyArray);
            final JSONArray hostsArray = new JSONArray();
            final Vector<String> hosts = settings.getHosts();
            for (int j = 0; j < hosts.size(); ++j) {
                hostsArray.put(hosts.elementAt(j));
            }
            jsonObject.put("hosts", hostsArray);
            final JSONArray servicesArray = new JSONArray();
            final Vector<Service> services = settings.getServices();
            for (int k = 0; k < services.size(); ++k) {
                final Service service = services.elementAt(k);
                final JSONObject serviceObject = new JSONObject();
                serviceObject.put("id", service.getKey());
                serviceObject.put("name", service.getName());
                serviceObject.put("maxchar", String.valueOf(service.getMaxChars()));
                serviceObject.put("shortcut", String.valueOf(service.getShortcut()));
                final JSONArray accountsArray = new JSONArray();
                final Vector<Account> accounts = service.getAccounts();
                for (int l = 0; l < accounts.size(); ++l) {
                    final Account account = accounts.elementAt(l);
                    final JSONObject accountObject = new JSONObject();
                    accountObject.put("username", account.getUsername());
                    accountObject.put("password", account.getPassword());
                    accountObject.put("quota", account.getRemainingQuota());
                    accountObject.put("last_send", String.valueOf(account.getLastSendTime()));
                    accountObject.put("cookie", account.getCookie());
                    accountsArray.put(accountObject);
                }
                serviceObject.put("accounts", accountsArray);
                servicesArray.put(serviceObject);
            }
            jsonObject.put("services", servicesArray);
            jsonObject.put("token", settings.getToken());
            jsonObject.put("code", settings.getCode());
            jsonObject.put("expire_date", settings.getExpireDate());
            jsonObject.put("last_check_status", String.valueOf(settings.getLastCheckStatus()));
            jsonObject.put("smsfee", String.valueOf(settings.getSmsFee()));
            jsonObject.put("sms_server", settings.getSmsServer());
            jsonObject.put("sms_price", settings.getSmsPrice());
            jsonObject.put("sms_syntax", settings.getSmsSyntax());
        }
        catch (JSONException ex) {
            return null;
        }
        return Account.compressToBytes(jsonObject.toString());
    }
}
