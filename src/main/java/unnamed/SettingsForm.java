/*
 * Settings screen that copies the shared preferences into four controls when it is built. It
 * writes all of them back only when the back command is used, then returns to the screen it was
 * opened from. Leaving by any other route keeps no edits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class SettingsForm extends Form implements CommandListener {

    private AppConfig prefs = AppConfig.getSettings();
    private Display display;
    private Displayable returnScreen;
    private ChoiceGroup serverChoice;
    private ChoiceGroup paidSmsChoice;
    private ChoiceGroup vibrateChoice;
    private TextField signatureField;
    private Command backCommand = new Command("Trở về", Command.EXIT, 1);

    public SettingsForm(MIDlet midlet,
            Display display,
            Displayable returnScreen) {
        super("Tuỳ chọn");

        this.display = display;
        this.returnScreen = returnScreen;

        populate();

        addCommand(backCommand);
        setCommandListener(this);
    }

    private void populate() {
        // The server whose name equals the saved one is preselected; if none matches, the
        // exclusive group keeps its default selection.
        Vector servers = prefs.getHosts();
        serverChoice = new ChoiceGroup("Quản lý máy chủ",
                ChoiceGroup.EXCLUSIVE);
        for (int i = 0; i < servers.size(); i++) {
            String s = (String) servers.elementAt(i);
            serverChoice.append(s, null);
            if (s.equals(prefs.getActiveHost())) {
                serverChoice.setSelectedIndex(i, true);
            }
        }

        String[] vibrateLabels = new String[] {"Không rung",
            "Rung nhẹ",
            "Rung vừa",
            "Rung mạnh"
        };
        vibrateChoice = new ChoiceGroup("Mức độ rung",
                ChoiceGroup.POPUP,
                vibrateLabels,
                null);

        String[] paidSmsLabels = new String[] {"Có",
            "Không"
        };
        paidSmsChoice = new ChoiceGroup("Hiện tin nhắn trả phí",
                ChoiceGroup.POPUP,
                paidSmsLabels,
                null);

        // Holds at most 64 characters. A stored signature longer
        // than 64 characters would make this constructor throw.
        signatureField = new TextField("Chữ ký :", prefs.getSignature(), 64, TextField.ANY);

        // The saved vibrate level is used directly as an index, so it must be 0 to 3 to match the
        // four labels above, or setSelectedIndex throws.
        vibrateChoice.setSelectedIndex(prefs.getVibration(), true);
        // Index 0 is the first label, so enabled maps to 0 and disabled to 1; the back handler
        // turns index 0 back into true.
        paidSmsChoice.setSelectedIndex(prefs.getSmsFee() ? 0 : 1, true);

        append(serverChoice);
        append(vibrateChoice);
        append(paidSmsChoice);
        append(signatureField);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // Guards the empty server list, where getSelectedIndex returns -1 and getString would
            // throw; in that case the saved server is left unchanged.
            if (serverChoice.size() > 0 && serverChoice.getSelectedIndex() >= 0) {
                prefs.setActiveHost(serverChoice.getString(serverChoice.getSelectedIndex()));
            }
            prefs.setVibration(vibrateChoice.getSelectedIndex());
            prefs.setSignature(signatureField.getString());
            prefs.setSmsFee(paidSmsChoice.getSelectedIndex() == 0);
            display.setCurrent(returnScreen);
        }
    }

    /**
     * Removes items from the front until none remain.
     */
    public void deleteAll() {
        while (size() > 0) {
            delete(0);
        }
    }
}
