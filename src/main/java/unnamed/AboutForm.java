/*
 * Builds an about screen that shows two bundled images and a block of informational text, with one
 * back command that makes the display show the screen passed to the constructor. The form is its
 * own command listener, so a caller only needs to construct it and make it current.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class AboutForm extends Form implements CommandListener {
	private Display display;
	private Displayable previous;
	private Image logo;
	private Image enterIcon;
	private StringItem infoItem;
	private Command backCommand = new Command("Trở về", Command.EXIT, 1);

	public AboutForm(MIDlet midlet, Display display, Displayable previous) {
		super("FreeSms v" + "2.0.0");
		AppConfig.getSettings();
		this.display = display;
		this.previous = previous;
		// Both images are created before either is appended, so if either resource fails to load
		// the form gets no images at all, while the text and the back command are still added.
		try {
			logo = Image.createImage("/icon.png");
			enterIcon = Image.createImage("/ienter.png");
			append(logo);
			append(enterIcon);
		} catch (IOException e) {
		}
		infoItem = new StringItem(null,
				"1.Crack bởi Ghost ( tên thật Nguyễn Văn A , Y!M : ghostuser ) , hiện là admin forum nhỏ forum.example . Các bạn ai đang dùng phần mềm này thấy hay thì hãy qua wapsite mình đăng ký thành viên ủng hộ forum mình nhé . Chúng ta hãy vì 1 FORUM phát triển nào .\n"
						+ "2. Thông báo chung :FreeSms là phần mềm dành cho điện thoại di động có kết nối mạng , nhắn tin miễn phí thông qua các dịch vụ của nhà mạng ( Viettel , Vinaphone , Mobifone và các website cho phép gửi tin nhắn miễn phí : alofun.vn, dailyinfo.vn, sms.vn, genq.com.vn, loveforht.net, ...). Hiện thì phần mềm này hỗ trợ tất cả các loại điện thoại có java 2.0\n"
						+ "3. Tác giả : Lê Văn B, Y!M: authorhandle, Skype: authorhandle, Email: author@author.example, Home page: www.author.example. Nhà phân phối: Example Distributor Co., Ltd, Y!M: distributor.contact, Skype: distributor.contact, Email: contact@distributor.example, Home page: www.distributor.example");
		append(infoItem);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Commands other than back are ignored.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			display.setCurrent(previous);
		}
	}
}
