/*
 * Lets the user compose and send a message through one account. It shows an optional paid/free
 * choice, recipient and text fields, and read-only quota and last-send fields. Send, account check
 * and the sent list each open a new screen with this form registered as its listener. onChanged
 * then takes the results: an HttpResponse updates the account's cookie and quota, and a String
 * fills in the recipient. Item changes recompute the text limit and its label, and the counting
 * toggle swaps its two commands.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class SmsComposeForm extends Form implements RefreshListener, CommandListener, ItemStateListener {
	private AppConfig config = AppConfig.getSettings();
	private MIDlet midlet;
	private Display display;
	private Displayable previous;
	private Service provider;
	private Account account;
	private ChoiceGroup messageTypeGroup;
	private TextField recipientField;
	private TextField contentField;
	private TextField remainingField;
	private TextField lastSendField;
	private boolean countingChars = true;
	private Command sendCommand = new Command("Gửi", Command.SCREEN, 0);
	private Command sentListCommand = new Command("Danh sách đã gửi", Command.SCREEN, 1);
	private Command signatureCommand = new Command("Thêm chữ ký", Command.SCREEN, 2);
	private Command clearCommand = new Command("Xoá nội dung", Command.SCREEN, 3);
	private Command startCountCommand = new Command("Bắt đầu đếm ký tự", Command.SCREEN, 4);
	private Command stopCountCommand = new Command("Tắt đếm ký tự", Command.SCREEN, 4);
	private Command checkAccountCommand = new Command("Kiểm tra tài khoản", Command.SCREEN, 5);
	private Command changeServerCommand = new Command("Thay đổi mấy chủ", Command.SCREEN, 6);
	private Command exitCommand = new Command("Thoát", Command.SCREEN, 7);
	private Command backCommand = new Command("Trở về", Command.EXIT, 8);

	public SmsComposeForm(MIDlet midlet, Display display, Displayable prev,
			Account account) {
		// The title is the provider name and username joined by a dash.
		super(account.getProvider().getName() + " - "
				+ account.getUsername());
		this.midlet = midlet;
		this.display = display;
		this.previous = prev;
		this.provider = account.getProvider();
		this.account = account;
		messageTypeGroup = new ChoiceGroup("Loại tin nhắn :", Choice.POPUP,
				new String[] { "Có phí", "Miễn phí" }, null);
		// Defaults to free (index 1). When the fee setting is off the group is never appended, so
		// the index stays 1 and every message is sent with the free type.
		messageTypeGroup.setSelectedIndex(1, true);
		recipientField = new TextField("Gửi tới :", "", 16, TextField.PHONENUMBER);
		// Until the first item change, the limit is the provider's maximum, even though
		// itemStateChanged gives the default free type 160.
		contentField = new TextField("Nội dung :" + provider.getMaxChars() + "): ", 
				"", provider.getMaxChars(), TextField.ANY);
		remainingField = new TextField("Số tin miễn phí còn lại :",
				account.getRemainingQuota(), 32, TextField.ANY | TextField.UNEDITABLE);
		lastSendField = new TextField("Lần gửi cuối :", account.getLastSendTimeText(),
				32, TextField.ANY | TextField.UNEDITABLE);
		if (config.getSmsFee()) {
			append(messageTypeGroup);
		}
		append(recipientField);
		append(contentField);
		append(remainingField);
		append(lastSendField);
		setItemStateListener(this);
		addCommand(sendCommand);
		addCommand(sentListCommand);
		addCommand(signatureCommand);
		addCommand(clearCommand);
		// Counting starts on, so only the stop command is added; the start command takes its place
		// when counting is toggled.
		addCommand(stopCountCommand);
		addCommand(checkAccountCommand);
		addCommand(changeServerCommand);
		addCommand(exitCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Paid (index 0) uses the provider's limit and free uses 160. With counting on, 12 characters
	 * of free text give a label ending in 12/160. setMaxSize cuts off any text already longer than
	 * the new limit.
	 */
	public final void itemStateChanged(Item item) {
		if (item == contentField || item == messageTypeGroup) {
			int maxLength = messageTypeGroup.getSelectedIndex() == 0 ? provider.getMaxChars() : 160;
			if (countingChars) {
				contentField.setLabel("Nội dung :" + contentField.getString().length() + "/" + maxLength
						+ "): ");	
			} else {
				contentField.setLabel("Nội dung :" + maxLength + "): ");
			}
			contentField.setMaxSize(maxLength);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			display.setCurrent(previous);
		} else if (c == exitCommand) {
			// The config is saved first, because notifyDestroyed ends the MIDlet without calling
			// destroyApp.
			ConfigStore.saveConfig();
			midlet.notifyDestroyed();
		} else if (c == stopCountCommand) {
			countingChars = false;
			removeCommand(stopCountCommand);
			addCommand(startCountCommand);
			// Called directly to refresh the label, because changes made by the program do not
			// fire item state events.
			itemStateChanged(contentField);
		} else if (c == startCountCommand) {
			countingChars = true;
			removeCommand(startCountCommand);
			addCommand(stopCountCommand);
			itemStateChanged(contentField);
		} else if (c == sendCommand) {
			// The recipient is checked before the content, so at most one alert is shown; the
			// alert waits for dismissal and then returns to this form.
			boolean sendable = true;
			if (Service.isEmpty(recipientField.getString())) {
				sendable = false;
				Alert alert = new Alert("Thông báo", "Gửi tới :", null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert, this);
			} else if (Service.isEmpty(contentField.getString())) {
				sendable = false;
				Alert alert = new Alert("Thông báo", "Nội dung :", null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert, this);
			}
			if (sendable) {
				// Passes the selected type index, 0 for paid and 1 for free.
				ResponseForm form = new ResponseForm(midlet, display, this, account,
						recipientField.getString(), contentField.getString(),
						messageTypeGroup.getSelectedIndex());
				form.setListener(this);
				display.setCurrent(form);
			}
		} else if (c == checkAccountCommand) {
			ResponseForm form = new ResponseForm(midlet, display, this, account);
			form.setListener(this);
			display.setCurrent(form);
		} else if (c == sentListCommand) {
			SentListForm form = new SentListForm(midlet, display, this);
			form.setListener(this);
			display.setCurrent(form);
		} else if (c == clearCommand) {
			// Resets the text to just the configured signature.
			String sig = config.getSignature();
			contentField.setString(sig);
		} else if (c == changeServerCommand) {
			HostSelectForm screen = new HostSelectForm(midlet, display, this);
			display.setCurrent(screen);
		} else if (c == signatureCommand) {
			String content = contentField.getString();
			// Adds the signature on a new line after the existing text.
			contentField.setString(content + "\n" + config.getSignature());
		}
	}

	/**
	 * An empty cookie or quota in the response leaves the stored value unchanged. The last-send
	 * text is read again from the account on every response.
	 */
	public final void onChanged(Object data) {
		if (data instanceof HttpResponse) {
			HttpResponse response = (HttpResponse) data;
			if (!Service.isEmpty(response.getCookie())) {
				account.setCookie(response.getCookie());
			}
			if (!Service.isEmpty(response.getQuota())) {
				account.setRemainingQuota(response.getQuota());
				remainingField.setString(response.getQuota());
			}
			lastSendField.setString(account.getLastSendTimeText());
		} else if (data instanceof String) {
			recipientField.setString((String) data);
		}
	}
}
