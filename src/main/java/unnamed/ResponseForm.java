/*
 * Screen that sends one request ("sms" or "check") for an account through a ResponseLoader thread,
 * started from the constructor, and shows the reply. That thread reaches the request's values and
 * the form's items through the static accessors below. When the gateway answers with a captcha
 * image, the typed characters are sent again with the same request.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ResponseForm extends Form implements CommandListener {

    private AppConfig prefs = AppConfig.getSettings();
    private Display display;
    private Displayable returnScreen;
    private String action;
    private Account account;
    private String recipient = "";
    private String message = "";
    private int messageType;
    private RefreshListener listener;
    private StringItem statusItem = new StringItem("", "");
    private Gauge loadingGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    private ImageItem imageItem = new ImageItem("", null, Item.LAYOUT_CENTER, "");
    private TextField inputField = new TextField("Ký tự :", "", 16, TextField.ANY);
    private Command sendCommand = new Command("Gửi", Command.SCREEN, 0);
    private Command backCommand = new Command("Trở về", Command.EXIT, 1);

    public ResponseForm(MIDlet midlet, Display display, Displayable prev, Account account,
            String recipient, String message, int type) {
        this(display, prev, account, "sms");
        this.recipient = recipient;
        this.message = message;
        this.messageType = type;
        load("Đang gửi tin nhắn ...");
    }

    public ResponseForm(MIDlet midlet, Display display, Displayable prev, Account account) {
        this(display, prev, account, "check");
        load("Đang kiểm tra tài khoản ...");
    }

    private ResponseForm(Display display, Displayable prev, Account account, String action) {
        super(account.getProvider().getName() + " - " + account.getUsername());
        this.display = display;
        this.returnScreen = prev;
        this.account = account;
        this.action = action;
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Shows the status text with the running gauge and starts the request.
     */
    private void load(String status) {
        deleteAll();
        statusItem.setText(status);
        append(statusItem);
        append(loadingGauge);
        new ResponseLoader(this).start();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            display.setCurrent(returnScreen);
        } else if (c == sendCommand) {
            removeCommand(sendCommand);
            load("Đang tải ...");
        }
    }

    public void setListener(RefreshListener l) {
        listener = l;
    }

    // Accessors used by the ResponseLoader thread
    static AppConfig getSettings(ResponseForm form) {
        return form.prefs;
    }

    static String getAction(ResponseForm form) {
        return form.action;
    }

    static Account getAccount(ResponseForm form) {
        return form.account;
    }

    static String getRecipient(ResponseForm form) {
        return form.recipient;
    }

    static String getMessage(ResponseForm form) {
        return form.message;
    }

    static int getMessageType(ResponseForm form) {
        return form.messageType;
    }

    static TextField getInputField(ResponseForm form) {
        return form.inputField;
    }

    static StringItem getStatusItem(ResponseForm form) {
        return form.statusItem;
    }

    static RefreshListener getListener(ResponseForm form) {
        return form.listener;
    }

    static void setImage(ResponseForm form, Image image) {
        form.imageItem.setImage(image);
    }

    static ImageItem getImageItem(ResponseForm form) {
        return form.imageItem;
    }

    static Command getSendCommand(ResponseForm form) {
        return form.sendCommand;
    }

    /**
     * Stops the running gauge and vibrates by the saved level (0 is none).
     */
    static void finishLoading(ResponseForm form) {
        form.delete(1);
        form.display.vibrate(form.prefs.getVibration() * 300);
    }
}
