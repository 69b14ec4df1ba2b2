/*
 * Background thread that asks the status URL for the latest version and records the reply in the
 * shared config. It may then show a new-version alert or open the config download screen. On a
 * network error it shows an alert instead. A dismissed alert returns to the service list, or
 * opens the config download screen when that is due too.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDlet;

final class UpdateChecker extends Thread {

    private final SplashCanvas controller;

    public UpdateChecker(SplashCanvas controller,
            MIDlet midlet,
            ServiceListForm serviceList) {
        this.controller = controller;
        this.midlet = midlet;
        this.serviceList = serviceList;
    }

    public void run() {
        try {
            HttpResponse response = HttpClient.fetchStatus(SplashCanvas.getConfig().getServerUrl());
            // The body text is stored before the two checks below, which read it back through the
            // config.
            SplashCanvas.getConfig().checkVersions(response.getBodyText());
            Alert alert = null;
            if (SplashCanvas.getConfig().getAppUpdateAvailable()) {
                alert = new Alert("Thông báo",
                        "Đã có phiên bản mới .",
                        null,
                        AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                if (!SplashCanvas.getConfig().getConfigUpdateAvailable()) {
                    SplashCanvas.getDisplay(controller).setCurrent(alert, serviceList);
                }
            }
            // If both checks pass, the config screen follows the new-version alert.
            if (SplashCanvas.getConfig().getConfigUpdateAvailable()) {
                ConfigLoadForm config = new ConfigLoadForm(midlet, SplashCanvas.getDisplay(controller), serviceList);
                config.setListener(serviceList);
                if (alert != null) {
                    SplashCanvas.getDisplay(controller).setCurrent(alert, config);
                } else {
                    SplashCanvas.getDisplay(controller).setCurrent(config);
                }
            }
        } catch (IOException e) {
            Alert alert = new Alert("Thông báo",
                    "Không thể kiểm tra phiên bản .",
                    null,
                    AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            SplashCanvas.getDisplay(controller).setCurrent(alert, serviceList);
        }
    }

    private MIDlet midlet;
    private ServiceListForm serviceList;
}
