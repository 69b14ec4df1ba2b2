/*
 * Background thread that downloads the config for a ConfigLoadForm, applies and saves it, then
 * reports on that form's status text and to its listener.
 */
package unnamed;

import java.io.IOException;

final class ConfigLoader extends Thread {

    ConfigLoader(ConfigLoadForm form) {
        this.form = form;
    }

    public void run() {
        try {
            AppConfig settings = ConfigLoadForm.getSettings(form);
            HttpResponse response = HttpClient.fetchConfig(settings.getServerUrl());
            settings.applyServerConfig(response.getBodyText());
            ConfigStore.saveConfig();
            ConfigLoadForm.getStatusItem(form).setText("Đã tải cấu hình mới .");
            if (ConfigLoadForm.getListener(form) != null) {
                ConfigLoadForm.getListener(form).onChanged(form);
            }
        } catch (IOException e) {
            ConfigLoadForm.getStatusItem(form).setText("Lỗi kết nối . Không thể tải cấu hình mới .");
        }
    }

    private final ConfigLoadForm form;
}
