/*
 * List of previously sent entries read from the shared settings. Choosing one passes its text to
 * the listener and returns to the previous screen. Delete removes one entry from storage.
 * Delete-all asks for confirmation in an alert whose yes and no commands come back to this same
 * handler.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class SentListForm extends List implements CommandListener {

    private AppConfig prefs = AppConfig.getSettings();
    private Display display;
    private Displayable returnScreen;
    private RefreshListener listener;
    private Command selectCommand = new Command("Chọn", Command.SCREEN, 0);
    private Command deleteCommand = new Command("Xoá", Command.SCREEN, 1);
    private Command deleteAllCommand = new Command("Xoá tất cả", Command.SCREEN, 2);
    private Command backCommand = new Command("Trở về", Command.EXIT, 5);
    private Command yesCommand = new Command("Đồng ý", Command.OK, 0);
    private Command noCommand = new Command("Không", Command.EXIT, 1);

    public SentListForm(MIDlet midlet,
            Display display,
            Displayable returnScreen) {
        super("Danh sách đã gửi", Choice.IMPLICIT);
        this.display = display;
        this.returnScreen = returnScreen;
        reload();
        addCommand(selectCommand);
        addCommand(deleteCommand);
        addCommand(deleteAllCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Rebuilds the rows from storage each time, so row positions follow the order of the stored
     * vector.
     */
    private void reload() {
        deleteAll();
        Vector rows = prefs.getHistory();
        for (int i = 0; i < rows.size(); i++) {
            append((String) rows.elementAt(i), null);
        }
    }

    /**
     * Handles both this list's commands and the alert's, since the alert sets this as its
     * listener. yesCommand shares priority 0 with the select test, but it is type OK, so it
     * reaches its own branch.
     */
    public void commandAction(Command c, Displayable d) {
        // also matches the implicit list's select command (SCREEN, priority 0)
        if (c == selectCommand
                || (c.getCommandType() == Command.SCREEN && c.getPriority() == 0)) {
            int index = getSelectedIndex();
            // With no rows the index is -1 and nothing is passed on, but the screen still returns.
            if (index >= 0 && listener != null) {
                listener.onChanged(getString(index));
            }
            display.setCurrent(returnScreen);
        } else if (c == deleteCommand) {
            int index = getSelectedIndex();
            if (index >= 0) {
                // Removal is by text, so which stored entry goes is decided by removeHistoryEntry.
                // The list is then rebuilt from storage rather than having the row deleted
                // directly.
                prefs.removeHistoryEntry(getString(index));
            }
            reload();
        } else if (c == deleteAllCommand) {
            Alert alert = new Alert("Khẳng định",
                    "Bạn có muốn xoá danh sách đã gửi ?",
                    null,
                    AlertType.CONFIRMATION);
            alert.addCommand(yesCommand);
            alert.addCommand(noCommand);
            alert.setCommandListener(this);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        } else if (c == backCommand) {
            display.setCurrent(returnScreen);
        } else if (c == yesCommand) {
            // Clears by storing an empty vector, then shows and rebuilds this list, which ends up
            // empty.
            prefs.setHistory(new Vector());
            display.setCurrent(this);
            reload();
        } else if (c == noCommand) {
            // No leaves the entries untouched and just dismisses the alert by showing the list
            // again.
            display.setCurrent(this);
        }
    }

    public void setListener(RefreshListener l) {
        listener = l;
    }

    /**
     * Removes rows from the front until none remain; reload relies on this before appending.
     */
    public void deleteAll() {
        while (size() > 0) {
            delete(0);
        }
    }
}
