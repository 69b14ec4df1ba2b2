/*
 * Shows a splash screen with the icon and text, then moves on to the service list after about five
 * seconds or on the first key press or command. A thread started in the constructor checks the
 * volatile running flag every 100 ms for up to 50 rounds, and the key and command handlers clear
 * that flag to cut the wait short. After switching, it opens a config-loading screen if no server
 * URL is set. Otherwise it starts an update check when the last status check is over an hour old.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable, CommandListener {
	private static AppConfig config = AppConfig.getSettings();
	private MIDlet midlet;
	private Display display;
	private Image icon;
	private volatile boolean running = true;
	
	public SplashCanvas(MIDlet midlet, Display display) {
		super();
		this.midlet = midlet;
		this.display = display;
		try {
			icon = Image.createImage("/icon.png");
		} catch (IOException e) {
		}
		Thread t = new Thread(this);
		t.start();
		setCommandListener(this);
	}

	protected final void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		int cenW = w / 2, cenH = h / 2;
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.drawImage(icon, cenW, cenH, Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		// The lines sit around a 32-pixel band at the centre. For h = 320, the first line ends at
		// y = 144, and the second and third start at 176 and 176 plus the bold font height.
		g.drawString("Gửi tin nhắn miễn phí qua GPRS / 3G / Wifi", w / 2, (h - 32) / 2 - font.getHeight(),
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("Crack by Ghost (forum.example)", w / 2, (h + 32) / 2,
				Graphics.HCENTER | Graphics.TOP);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
				Font.SIZE_SMALL));
		g.drawString("2.0.0" + " - build "
				+ "20101101", w / 2, (h + 32) / 2
				+ font.getHeight(), Graphics.HCENTER | Graphics.TOP);
	}

	public final void run() {
		int loop = 0;
		// An interrupted sleep does not count as a round, so the wait can run past 50 × 100 ms.
		while (running && loop < 50) {
			try {
				Thread.sleep(100);
				loop++;
			} catch (InterruptedException e) {
			}
		}
		ServiceListForm form = new ServiceListForm(midlet, display);
		display.setCurrent(form);
		if (Service.isEmpty(config.getServerUrl())) {
			// Shown right after the service list, with that list as its listener.
			ConfigLoadForm lf = new ConfigLoadForm(midlet, display, form);
			lf.setListener(form);
			display.setCurrent(lf);
		} else {
			long last = System.currentTimeMillis() - config.getLastCheckStatus();
			// 3600 * 1000 ms is one hour. A negative difference, from a clock set before the last
			// check, also starts a check.
			if (last < 0 || last > 3600 * 1000) {
				UpdateChecker checker = new UpdateChecker(this, midlet, form);
				checker.start();
			}
		}
	}
	
	protected final void keyPressed(int keyCode) {
		running = false;
		super.keyPressed(keyCode);
	}

	public final void commandAction(Command c, Displayable d) {
		running = false;
	}

	static AppConfig getConfig() {
		return config;
	}

	static Display getDisplay(SplashCanvas sc) {
		return sc.display;
	}
}
