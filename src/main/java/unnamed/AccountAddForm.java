/*
 * Form for adding an account to one service. On save it builds an Account from the two text fields
 * and appends it to the service. It then persists the service through the shared settings, returns
 * to the previous screen and notifies the listener. Cancel just returns without changing anything.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AccountAddForm extends Form implements CommandListener {

    private AppConfig prefs = AppConfig.getSettings();
    private Display display;
    private Displayable returnScreen;
    private Service service;
    private RefreshListener listener;
    private TextField accountField;
    private TextField passwordField;
    private Command saveCommand = new Command("Lưu", Command.SCREEN, 1);
    private Command cancelCommand = new Command("Huỷ", Command.SCREEN, 2);
    private Command exitCommand = new Command("Thoát", Command.EXIT, 3);

    public AccountAddForm(MIDlet midlet,
            Display display,
            Displayable returnScreen,
            Service service) {
        super("Thêm tài khoản" + service.getName());

        this.display = display;
        this.returnScreen = returnScreen;
        this.service = service;

        // Both fields accept up to 32 characters; the password field masks its input.
        accountField = new TextField("Tài khoản :", "", 32, TextField.ANY);
        passwordField = new TextField("Mật khẩu :", "", 32, TextField.PASSWORD);

        append(accountField);
        append(passwordField);

        addCommand(saveCommand);
        addCommand(cancelCommand);

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            display.setCurrent(returnScreen);
        } else if (c == saveCommand) {
            // No check is made for an empty username or for an existing account with the same
            // username, so duplicates are appended.
            Account account = new Account(service,
                    accountField.getString(),
                    passwordField.getString());
            service.addAccount(account);
            // Persisted before the listener runs, so the account is already in the service's
            // vector and saved when a reload is triggered.
            prefs.updateService(service);
            ConfigStore.saveConfig();
            display.setCurrent(returnScreen);
            
            // AccountListForm registers itself here and reloads its rows when the sender is this
            // form.
            if (listener != null) {
                listener.onChanged(this);
            }
        }
    }

    public void setListener(RefreshListener l) {
        listener = l;
    }
}
