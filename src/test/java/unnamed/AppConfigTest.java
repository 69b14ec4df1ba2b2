/*
 * Unit tests of AppConfig. One checks how applyServerConfig merges a downloaded config into the
 * existing services and ignores bad text; the other checks how checkVersions sets the update
 * flags. The JSON comes from the two helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppConfigTest {

    /**
     * Builds a config with the given build and services, hosts a and b, and fixed SMS fields.
     */
    private static String config(String build, String services) {
        return "{\"build\":\"" + build + "\",\"hosts\":[\"http://a\",\"http://b\"],\"services\":[" + services
                + "],\"sms_server\":\"8x77\",\"sms_price\":\"500\",\"sms_syntax\":\"FS\"}";
    }

    /**
     * The shortcut is the first letter of the name.
     */
    private static String service(String id, String name, String maxchar) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"shortcut\":\"" + name.charAt(0)
                + "\",\"maxchar\":\"" + maxchar + "\"}";
    }

    @Test
    public void newConfigUpdatesKnownServicesKeepingAccountsAndDropsUnlisted() {
        AppConfig settings = AppConfig.createInstance();
        settings.applyServerConfig(config("1", service("vina", "Vina", "160") + "," + service("mobi", "Mobi", "140")));
        Service vina = (Service) settings.getServices().elementAt(0);
        vina.addAccount(new Account(vina, "0912", "pw"));

        // This config renames vina and changes its maxchar, drops mobi and adds viettel. The
        // asserts expect vina to stay the same object with its account, and viettel to follow it.
        settings.applyServerConfig(config("2", service("vina", "Vinaphone", "150") + "," + service("viettel", "Viettel", "160")));

        assertEquals(2, settings.getServices().size());
        assertEquals(vina, settings.getServices().elementAt(0));
        assertEquals("Vinaphone", vina.getName());
        assertEquals(150, vina.getMaxChars());
        assertEquals(1, vina.getAccounts().size());
        assertEquals("viettel", ((Service) settings.getServices().elementAt(1)).getKey());
        assertEquals("2", AppConfig.getBuild());
        assertEquals("http://a", settings.getActiveHost());
        assertEquals("8x77", settings.getSmsServer());

        // Text that is not JSON must leave the build as it was.
        settings.applyServerConfig("not json");
        assertEquals("2", AppConfig.getBuild());
    }

    @Test
    public void statusFlagsOnlyNewerBuilds() {
        AppConfig settings = AppConfig.createInstance();
        settings.setBuild("20101201");
        // The config build is the same and the app build is older, so neither flag is set, yet the
        // status is positive.
        settings.checkVersions("{\"app_build\":\"20101101\",\"cfg_build\":\"20101201\"}");
        assertFalse(settings.getAppUpdateAvailable());
        assertFalse(settings.getConfigUpdateAvailable());
        assertTrue(settings.getLastCheckStatus() > 0);
        // Both builds are newer than 20101201 here.
        settings.checkVersions("{\"app_build\":\"20110101\",\"cfg_build\":\"20110102\"}");
        assertTrue(settings.getAppUpdateAvailable());
        assertTrue(settings.getConfigUpdateAvailable());
    }
}
