/*
 * Shows the configured hosts as a single-choice list with the active host preselected. On Ok, the
 * chosen host is stored as the active host in the shared AppConfig. Both Ok and the back command
 * return to the screen passed in at construction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class HostSelectForm extends Form implements CommandListener
{
    private AppConfig settings;
    private Display display;
    private Displayable previousScreen;
    private ChoiceGroup hostChoice;
    private Command okCommand;
    private Command backCommand;
    
    public HostSelectForm(final MIDlet midlet, final Display display, final Displayable previousScreen) {
        super("Thay doi host");
        this.settings = AppConfig.getSettings();
        this.okCommand = new Command("Ok", Command.SCREEN, 0);
        this.backCommand = new Command("Tro ve", Command.EXIT, 1);
        this.display = display;
        this.previousScreen = previousScreen;
        this.populateHosts();
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }
    
    /**
     * If the active host is not in the list, nothing is preselected here, and the exclusive
     * ChoiceGroup keeps its first entry selected.
     */
    private void populateHosts() {
        final Vector<String> hosts = this.settings.getHosts();
        this.hostChoice = new ChoiceGroup("Danh sach host", ChoiceGroup.EXCLUSIVE);
        for (int i = 0; i < hosts.size(); ++i) {
            final String host = hosts.elementAt(i);
            this.hostChoice.append(host, null);
            if (host.equals(this.settings.getActiveHost())) {
                this.hostChoice.setSelectedIndex(i, true);
            }
        }
        this.append(this.hostChoice);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            // getSelectedIndex returns -1 only for an empty list, which leaves the active host
            // unchanged.
            final int selectedIndex = this.hostChoice.getSelectedIndex();
            if (selectedIndex >= 0) {
                this.settings.setActiveHost(this.hostChoice.getString(selectedIndex));
            }
            this.display.setCurrent(this.previousScreen);
            return;
        }
        if (command == this.backCommand) {
            this.display.setCurrent(this.previousScreen);
        }
    }
}
