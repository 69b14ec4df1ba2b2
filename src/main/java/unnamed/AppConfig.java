/*
 * Holds the app's settings in one shared instance: server-supplied hosts, services and SMS fields,
 * the user's history, signature and token, and two update flags. getSettings creates it lazily by
 * asking ConfigStore to load saved data, and ConfigStore writes back into this same instance
 * through the setters. applyServerConfig folds a server JSON reply into the current state and
 * merges services in place, so Service objects already held keep what is attached to them.
 * checkVersions only raises the update flags. Hosts and the active host move together: replacing
 * the host list makes its first entry active.
 */
package unnamed;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig
{
	/**
	 * Stays null until createInstance or getSettings first runs; both then return this one object.
	 */
	private static AppConfig instance;
    private String build;
    /**
     * Service objects whose identity is their getKey value; mergeServices and updateService match
     * on it.
     */
    private Vector services;
    private Vector hosts;
    private Vector history;
    private String activeHost;
    private String serverUrl;
    private int vibration;
    private String signature;
    private String code;
    private String token;
    private String expireDate;
    /**
     * Wall-clock milliseconds of the latest checkVersions call, set even when its reply fails to
     * parse.
     */
    private long lastCheckStatus;
    private String smsServer;
    private String smsPrice;
    private String smsSyntax;
    private boolean smsFee;
    /**
     * These flags are only ever set to true by checkVersions; nothing in this class clears them.
     */
    private boolean appUpdateAvailable;
    private boolean configUpdateAvailable;
    
    /**
     * Defaults for a first run: empty strings, expire date N/A, empty lists and a device code from
     * DeviceId. Fields that ConfigStore loads later override these.
     */
    private AppConfig() {
        this.build = "";
        this.activeHost = "";
        this.token = "";
        this.expireDate = "N/A";
        this.smsServer = "";
        this.smsPrice = "";
        this.smsSyntax = "";
        this.code = DeviceId.create();
        this.hosts = new Vector();
        this.services = new Vector();
        this.history = new Vector();
        // o4f.server points the app at another config host, such as the gateway stand-in
        this.serverUrl = System.getProperty("o4f.server") != null ? System.getProperty("o4f.server") : "http://config-host.example:86";
        this.vibration = 2;
        this.smsFee = false;
        this.signature = "";
    }
    
    /**
     * Creates the blank instance without loading. ConfigStore.loadConfig calls this before
     * parsing, so parseRecord's own getSettings call finds a non-null instance instead of
     * recursing back into loadConfig.
     */
    protected static AppConfig createInstance() {
        if (AppConfig.instance == null) {
            AppConfig.instance = new AppConfig();
        }
        return AppConfig.instance;
    }
    
    /**
     * The first call loads saved records into the instance through ConfigStore.loadConfig, and
     * later calls return the same object. With nothing saved, the result carries the constructor
     * defaults.
     */
    public static AppConfig getSettings() {
        if (AppConfig.instance == null) {
            AppConfig.instance = ConfigStore.loadConfig();
        }
        return AppConfig.instance;
    }
    
    /**
     * Goes through getSettings, so an early call also triggers the first load.
     */
    public static String getBuild() {
        return getSettings().build;
    }
    
    /**
     * Only JSONException is caught, and it ends the update at the failing key. Fields set before
     * that key keep their new values. For example, a reply without services still replaces build
     * and hosts but leaves services and SMS fields as they were. A non-numeric maxchar or an empty
     * shortcut throws out of this method instead.
     */
    public final void applyServerConfig(final String s) {
        try {
            final JSONObject jsonObject = new JSONObject(s);
            this.build = jsonObject.getString("build");
            final JSONArray hostsArray = jsonObject.getJSONArray("hosts");
            // The host list is replaced rather than merged; an empty array leaves the active host
            // unchanged.
            this.hosts = new Vector();
            for (int i = 0; i < hostsArray.length(); ++i) {
                this.hosts.addElement(hostsArray.getString(i));
            }
            if (!this.hosts.isEmpty()) {
                this.activeHost = (String) this.hosts.elementAt(0);
            }
            final JSONArray servicesArray = jsonObject.getJSONArray("services");
            final Vector<Service> services = new Vector<Service>();
            for (int j = 0; j < servicesArray.length(); ++j) {
                final JSONObject serviceObject = servicesArray.getJSONObject(j);
                services.addElement(new Service(serviceObject.getString("id"), serviceObject.getString("name"), serviceObject.getString("shortcut").charAt(0), Integer.parseInt(serviceObject.getString("maxchar"))));
            }
            // Merging instead of assigning keeps the existing Service objects for keys the server
            // still lists.
            this.mergeServices(services);
            this.smsServer = jsonObject.getString("sms_server");
            this.smsPrice = jsonObject.getString("sms_price");
            this.smsSyntax = jsonObject.getString("sms_syntax");
        }
        catch (JSONException ex) {}
    }
    
	public final void checkVersions(final String s) {
		try {
			// Stamped before parsing, so a malformed reply still counts as a check.
			lastCheckStatus = System.currentTimeMillis();
			final JSONObject jsonObject = new JSONObject(s);
			final String appBuild = jsonObject.getString("app_build");
			final String cfgBuild = jsonObject.getString("cfg_build");
			// Build strings compare lexicographically, which matches numeric order only for digit
			// strings of equal length; for example, 9 sorts after any string that starts with 2.
			if ("20101101".compareTo(appBuild) < 0) {
				appUpdateAvailable = true;
			}
			// While build is still empty, any non-empty cfg_build compares greater and sets the
			// flag.
			if (getBuild().compareTo(cfgBuild) < 0) {
				configUpdateAvailable = true;
			}
		} catch (JSONException ex) {
		}
	}
    
    /**
     * There is no break, so every entry with a matching key is swapped for the given object. An
     * unknown key changes nothing.
     */
    public final void updateService(final Service service) {
        for (int i = 0; i < this.services.size(); ++i) {
            final Service element = (Service) this.services.elementAt(i);
            if (element.getKey().equals(service.getKey())) {
                this.services.setElementAt(service, i);
            }
        }
    }
    
    // Updates known services from the given list, adds new ones and drops those no longer listed
    private void mergeServices(final Vector newServices) {
        // A duplicate key inside newServices is absorbed. The first copy is added, and the second
        // then matches that copy and only updates its fields.
        for (int i = 0; i < newServices.size(); ++i) {
            final Service service = (Service) newServices.elementAt(i);
            boolean isNew = true;
            for (int j = 0; j < this.services.size(); ++j) {
                final Service existing = (Service) this.services.elementAt(j);
                if (existing.getKey().equals(service.getKey())) {
                    isNew = false;
                    existing.setMaxChars(service.getMaxChars());
                    existing.setName(service.getName());
                    existing.setShortcut(service.getShortcut());
                    break;
                }
            }
            if (isNew) {
                this.services.addElement(service);
            }
        }
        // Removals are collected first and applied afterwards, so deleting does not shift the
        // indexes of the loop above.
        final Vector<Service> removed = new Vector<Service>();
        for (int k = 0; k < this.services.size(); ++k) {
            final Service existing = (Service) this.services.elementAt(k);
            boolean isMissing = true;
            for (int l = 0; l < newServices.size(); ++l) {
                if (((Service)newServices.elementAt(l)).getKey().equals(existing.getKey())) {
                    isMissing = false;
                }
            }
            if (isMissing) {
                removed.addElement(existing);
            }
        }
        for (int n = 0; n < removed.size(); ++n) {
            this.services.removeElement(removed.elementAt(n));
        }
    }
    
    /**
     * The entry must be present. For an absent entry indexOfHistory gives -1, and removeElementAt
     * then throws ArrayIndexOutOfBoundsException.
     */
    public final void removeHistoryEntry(final String entry) {
        this.history.removeElementAt(this.indexOfHistory(entry));
    }
    
    /**
     * Appends only unseen strings, so the history keeps first-use order without duplicates.
     */
    public final void addHistoryEntry(final String s) {
        if (this.indexOfHistory(s) == -1) {
            this.history.addElement(s);
        }
    }
    
    private int indexOfHistory(final String entry) {
        for (int i = 0; i < this.history.size(); ++i) {
            if (this.history.elementAt(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }
    
    public final String getActiveHost() {
        return this.activeHost;
    }
    
    public final void setActiveHost(final String activeHost) {
        this.activeHost = activeHost;
    }
    
    public final void setBuild(final String build) {
        this.build = build;
    }
    
    public final boolean getSmsFee() {
        return this.smsFee;
    }
    
    public final void setSmsFee(final boolean smsFee) {
        this.smsFee = smsFee;
    }
    
    public final String getExpireDate() {
        return this.expireDate;
    }
    
    public final void setExpireDate(final String expireDate) {
        this.expireDate = expireDate;
    }
    
    /**
     * Returns the live vector, not a copy, so callers' changes go straight into what saveConfig
     * writes.
     */
    public final Vector getHistory() {
        return this.history;
    }
    
    public final void setHistory(final Vector<String> history) {
        this.history = history;
    }
    
    public final long getLastCheckStatus() {
        return this.lastCheckStatus;
    }
    
    public final void setLastCheckStatus(final long lastCheckStatus) {
        this.lastCheckStatus = lastCheckStatus;
    }
    
    public final boolean getAppUpdateAvailable() {
        return this.appUpdateAvailable;
    }
    
    public final String getToken() {
        return this.token;
    }
    
    public final void setToken(final String token) {
        this.token = token;
    }
    
    public final Vector getServices() {
        return this.services;
    }
    
    public final void setServices(final Vector services) {
        this.services = services;
    }
    
    public final String getSignature() {
        return this.signature;
    }
    
    public final void setSignature(final String signature) {
        this.signature = signature;
    }
    
    public final String getSmsPrice() {
        return this.smsPrice;
    }
    
    public final void setSmsPrice(final String smsPrice) {
        this.smsPrice = smsPrice;
    }
    
    public final String getSmsServer() {
        return this.smsServer;
    }
    
    public final void setSmsServer(final String smsServer) {
        this.smsServer = smsServer;
    }
    
    public final String getSmsSyntax() {
        return this.smsSyntax;
    }
    
    public final boolean getConfigUpdateAvailable() {
        return this.configUpdateAvailable;
    }
    
    public final void setSmsSyntax(final String smsSyntax) {
        this.smsSyntax = smsSyntax;
    }
    
    public final String getServerUrl() {
        return this.serverUrl;
    }
    
    public final int getVibration() {
        return this.vibration;
    }
    
    public final void setVibration(final int vibration) {
        this.vibration = vibration;
    }
    
    public final String getCode() {
        return this.code;
    }
    
    public final void setCode(final String code) {
        this.code = code;
    }
    
    public final Vector getHosts() {
        return this.hosts;
    }
    
    /**
     * Makes the first host active before storing the list; an empty list keeps the previous active
     * host. ConfigStore calls setActiveHost right after this, so a saved active host wins over
     * that default.
     */
    public final void setHosts(final Vector hosts) {
        if (!hosts.isEmpty()) {
            this.activeHost = (String) hosts.elementAt(0);
        }
        this.hosts = hosts;
    }
}
