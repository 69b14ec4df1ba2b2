/*
 * Main list of network services from the shared settings. Selecting a row opens that service's
 * AccountListForm. The other commands open the config loader, the settings or the about screen, or
 * save state and exit. It also acts as a refresh listener and rebuilds its rows when a
 * ConfigLoadForm reports a change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class ServiceListForm extends List
        implements RefreshListener, CommandListener {

    public ServiceListForm(MIDlet midlet, Display display) {
        super("Dịch vụ mạng", Choice.IMPLICIT);

        prefs = AppConfig.getSettings();

        this.midlet = midlet;
        this.display = display;
        selectCommand = new Command("Chọn", Command.SCREEN, 0);
        loadConfigCommand = new Command("Tải cấu hình", Command.SCREEN, 1);
        settingsCommand = new Command("Tuỳ chọn", Command.SCREEN, 2);
        infoCommand = new Command("Thông tin", Command.SCREEN, 3);
        exitCommand = new Command("Thoát", Command.EXIT, 4);

        reload();

        addCommand(selectCommand);
        addCommand(loadConfigCommand);
        addCommand(settingsCommand);
        addCommand(infoCommand);
        addCommand(exitCommand);

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == loadConfigCommand) {
            // The loader form gets this list both as return screen and as listener, so a finished
            // load can refresh the rows.
            ConfigLoadForm loadForm = new ConfigLoadForm(midlet, display, this);
            loadForm.setListener(this);
            display.setCurrent(loadForm);
        } else if (c == exitCommand) {
            // Saving first matters because notifyDestroyed does not run destroyApp, which is the
            // other place state is saved.
            ConfigStore.saveConfig();
            midlet.notifyDestroyed();
        } else if (c == selectCommand
                || (c.getCommandType() == Command.SCREEN && c.getPriority() == 0)) {
            // also matches the implicit list's select command (SCREEN, priority 0)
            int index = getSelectedIndex();
            // The row index maps straight into prefs.getServices(), because reload built the rows
            // from that vector in order; -1 on an empty list skips this.
            if (index >= 0) {
                Vector services = prefs.getServices();
                Service service = (Service) services.elementAt(index);
                AccountListForm accountForm = new AccountListForm(midlet,
                        display,
                        this,
                        service);
                display.setCurrent(accountForm);
            }
        } else if (c == settingsCommand) {
            // The settings and about screens are built fresh each time and return to this list.
            SettingsForm settingsForm = new SettingsForm(midlet, display, this);
            display.setCurrent(settingsForm);
        } else if (c == infoCommand) {
            AboutForm aboutForm = new AboutForm(midlet, display, this);
            display.setCurrent(aboutForm);
        }
    }

    /**
     * Rebuilds the rows from the current services in vector order.
     */
    private void reload() {
        deleteAll();
        Vector services = prefs.getServices();
        for (int i = 0; i < services.size(); i++) {
            Service service = (Service) services.elementAt(i);
            append(service.getName(), null);
        }
    }

    /**
     * Removes rows from the front until the list is empty.
     */
    public void deleteAll() {
        while (size() > 0) {
            delete(0);
        }
    }

    /**
     * Only ConfigLoadForm senders trigger a reload; others are ignored.
     */
    public void onChanged(Object sender) {
        if (sender instanceof ConfigLoadForm) {
            reload();
        }
    }

    private AppConfig prefs;
    private MIDlet midlet;
    private Display display;
    private Command selectCommand;
    private Command loadConfigCommand;
    private Command settingsCommand;
    private Command infoCommand;
    private Command exitCommand;
}
