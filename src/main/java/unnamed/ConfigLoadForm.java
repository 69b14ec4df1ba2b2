/*
 * Screen that shows a loading message and starts a ConfigLoader thread from its constructor. That
 * thread reaches the settings, the refresh listener and the status text through the static
 * accessors below.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ConfigLoadForm extends Form implements CommandListener {

    private AppConfig prefs = AppConfig.getSettings();
    private Display display;
    private Displayable returnScreen;
    private StringItem statusItem;
    private RefreshListener listener;
    private Command backCommand = new Command("Trở về", Command.SCREEN, 0);

    public ConfigLoadForm(MIDlet midlet, Display display, Displayable returnScreen) {
        super("Tải cấu hình mới");

        this.display = display;
        this.returnScreen = returnScreen;

        statusItem = new StringItem("", "Đang tải cấu hình mới ...");
        append(statusItem);

        addCommand(backCommand);

        setCommandListener(this);

        // Loading begins as soon as the form is built, before it is displayed and before a caller
        // gets to run setListener.
        ConfigLoader configLoader = new ConfigLoader(this);
        configLoader.start();
    }

    /**
     * Back only changes the screen; it does not stop the loader thread.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            display.setCurrent(returnScreen);
        }
    }

    /**
     * The loader reads this through getListener; ServiceListForm and UpdateChecker register the
     * service list here so it can reload when this form reports.
     */
    public void setListener(RefreshListener l) {
        listener = l;
    }

    // Accessors used by the ConfigLoader thread
    static AppConfig getSettings(ConfigLoadForm form) {
        return form.prefs;
    }

    static RefreshListener getListener(ConfigLoadForm form) {
        return form.listener;
    }

    static StringItem getStatusItem(ConfigLoadForm form) {
        return form.statusItem;
    }
}
