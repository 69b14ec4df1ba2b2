/*
 * Lists the accounts of one service by username. Select opens an SMS compose screen for the chosen
 * account, and add opens AccountAddForm with this list as its listener. Delete removes the account
 * from both the service and the row. Exit saves app state and ends the MIDlet.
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

public final class AccountListForm extends List implements
        RefreshListener,
        CommandListener {

    public AccountListForm(MIDlet midlet,
            Display display,
            Displayable returnScreen,
            Service service) {
        super(service.getName(), Choice.IMPLICIT);

        AppConfig.getSettings();

        selectCommand = new Command("Chọn", Command.SCREEN, 0);
        addAccountCommand = new Command("Thêm", Command.SCREEN, 1);
        deleteCommand = new Command("Xoá", Command.SCREEN, 2);
        // Priority 3 keeps this SCREEN command clear of the priority-0 select test in
        // commandAction.
        exitCommand = new Command("Thoát", Command.SCREEN, 3);
        backCommand = new Command("Trở về", Command.EXIT, 4);

        this.midlet = midlet;
        this.display = display;
        this.returnScreen = returnScreen;
        this.service = service;

        reload();

        addCommand(selectCommand);
        addCommand(addAccountCommand);
        addCommand(deleteCommand);
        addCommand(backCommand);
        addCommand(exitCommand);

        setCommandListener(this);
    }

    /**
     * Rows are appended in vector order, so a row index equals the position of its account in
     * service.getAccounts(); select and delete depend on this.
     */
    private void reload() {
        deleteAll();
        Vector accounts = service.getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.elementAt(i);
            append(account.getUsername(), null);
        }
    }

    public void commandAction(Command c, Displayable d) {
        // also matches the implicit list's select command (SCREEN, priority 0)
        if (c == selectCommand
                || (c.getCommandType() == Command.SCREEN && c.getPriority() == 0)) {
            // -1 when the list is empty, which skips the branch.
            int index = getSelectedIndex();
            if (index >= 0) {
                Vector accounts = service.getAccounts();
                Account account = (Account) accounts.elementAt(index);
                // The compose screen gets this list as its return screen, so leaving it comes back
                // here.
                SmsComposeForm smsForm = new SmsComposeForm(midlet,
                        display,
                        this,
                        account);
                display.setCurrent(smsForm);
            }
        } else if (c == addAccountCommand) {
            AccountAddForm addForm = new AccountAddForm(midlet,
                    display,
                    this,
                    service);
            addForm.setListener(this);
            display.setCurrent(addForm);
        } else if (c == deleteCommand) {
            int index = getSelectedIndex();
            if (index >= 0) {
                Vector accounts = service.getAccounts();
                Account account = (Account) accounts.elementAt(index);
                // The service removes the first account with the same username, while the row is
                // removed at the selected index; no reload or save happens here.
                service.removeAccount(account);
                delete(index);
            }
        } else if (c == backCommand) {
            display.setCurrent(returnScreen);
        } else if (c == exitCommand) {
            // State is saved first because notifyDestroyed does not run destroyApp, where saving
            // would otherwise happen.
            ConfigStore.saveConfig();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Only AccountAddForm callbacks trigger a reload; other senders are ignored.
     */
    public void onChanged(Object sender) {
        if (sender instanceof AccountAddForm) {
            reload();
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

    private MIDlet midlet;
    private Display display;
    private Displayable returnScreen;
    private Service service;
    private Command selectCommand;
    private Command addAccountCommand;
    private Command deleteCommand;
    private Command exitCommand;
    private Command backCommand;
}
