/*
 * End-to-end tests that launch the MIDlet in a headless MicroEmulator against a separate local
 * gateway process and press commands on its screens as a user would. startGatewayAndApp starts the
 * gateway on a free port, waits for its ready line and launches the app once for the whole class.
 * The steps then run in name order, each starting from the screen and state the previous step
 * left. Presses reach each screen's own listener through reflection, and every asynchronous result
 * is awaited by polling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.melsabex.j2me.o4f2.EntryApplication;

/**
 * Runs the MIDlet in the MicroEmulator with no window, against the gateway stand-in of stubs/, and
 * drives its screens through their commands, one job after another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * gatewayOutput collects the gateway's console lines; step7 reads the captcha text from it.
     */
    private static Process gateway;
    private static final StringBuffer gatewayOutput = new StringBuffer();
    private static File outbox;

    @BeforeClass
    public static void startGatewayAndApp() throws Exception {
        // Binding port 0 picks a free port, which is released again so the gateway process can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // The gateway records sent messages in outbox.txt in this directory, which step3 reads
        // back.
        outbox = Files.createTempDirectory("outbox").toFile();
        // the gateway announces a newer app as well as a newer config
        File data = new File(outbox, "gateway.properties");
        // The replace is plain text matching, so if the stub file's app_build line changed, the
        // copy would stay the same and step1 would time out waiting for the new-version alert.
        Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/gateway.properties").toPath()),
                StandardCharsets.UTF_8).replace("app_build=20101101", "app_build=20110101").getBytes(StandardCharsets.UTF_8));
        // Runs Gateway.java straight from source with the test's own JDK; merging stderr into
        // stdout lets one reader see everything.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "stubs/Gateway.java", String.valueOf(port), outbox.getPath(), data.getPath()).redirectErrorStream(true).start();
        // Draining the output keeps the child from blocking on a full pipe. Read errors are
        // ignored, since the stream ends when the process is destroyed.
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
                    for (String line; (line = in.readLine()) != null;) {
                        gatewayOutput.append(line).append('\n');
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The app must not start before the gateway prints its ready line, or its first config
        // download could fail.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gatewayOutput.indexOf("Gateway stand-in on") >= 0;
            }
        });
        // The gateway URL is set before the MIDlet is launched.
        System.setProperty("o4f.server", "http://localhost:" + port);
        // The in-memory record store starts empty on each run. The system class loader makes the
        // MIDlet's classes the same as the test's, so steps can read AppConfig.getSettings() and
        // ConfigStore directly.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", EntryApplication.class.getName()});
    }

    @AfterClass
    public static void stopGateway() {
        // step9 already destroyed the gateway; destroying an ended process again has no effect.
        gateway.destroy();
    }

    @Test
    public void step1StartShowsSplashThenTheDownloadedServices() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof SplashCanvas;
            }
        });
        // The raised app_build makes the app show this alert; pressing OK leads to the config
        // download whose status is awaited next.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Alert && "Đã có phiên bản mới .".equals(((Alert) current()).getString());
            }
        });
        press("OK");
        waitForStatus("Đã tải cấu hình mới .");
        press("Trở về");
        List services = (List) current();
        assertEquals("Dịch vụ mạng", services.getTitle());
        // The three services come from the gateway's config, with Vinaphone first.
        assertEquals(3, services.size());
        assertEquals("Vinaphone", services.getString(0));
        press("Thông tin");
        assertTrue(current() instanceof AboutForm);
        press("Trở về");
        assertEquals(services, current());
    }

    @Test
    public void step2AccountsAreAddedAndDeleted() throws Exception {
        // Row 0 of the services list opens Vinaphone's accounts.
        select(0);
        addAccount("0912345678", "secret");
        addAccount("0900000000", "other");
        List accounts = (List) current();
        assertEquals(2, accounts.size());
        accounts.setSelectedIndex(1, true);
        press("Xoá");
        // Deleting from the list must also remove the account from the service that AppConfig
        // holds.
        assertEquals(1, accounts.size());
        Service vinaphone = (Service) AppConfig.getSettings().getServices().elementAt(0);
        assertEquals(1, vinaphone.getAccounts().size());
    }

    @Test
    public void step3SendShowsTheReplyQuotaAndSentList() throws Exception {
        // Picks the remaining account 0912345678, which opens the compose form.
        select(0);
        Form compose = (Form) current();
        // Sending with an empty recipient shows an alert naming the field, and show returns to the
        // form; the same happens for empty content.
        press("Gửi");
        assertEquals("Gửi tới :", ((Alert) current()).getString());
        show(compose);
        field(compose, "Gửi tới :").setString("0987654321");
        press("Gửi");
        assertEquals("Nội dung :", ((Alert) current()).getString());
        show(compose);
        field(compose, "Nội dung :").setString("Xin chào");
        press("Gửi");
        waitForStatus("Đã gửi tin nhắn tới 0987654321 .");
        String sent = new String(Files.readAllBytes(new File(outbox, "outbox.txt").toPath()), StandardCharsets.UTF_8);
        // The outbox line is recipient, tab, "free", tab, content.
        assertTrue(sent, sent.contains("0987654321\tfree\tXin chào"));
        press("Trở về");
        assertEquals("4", field(compose, "Số tin miễn phí còn lại :").getString());
        assertTrue(!"N/A".equals(field(compose, "Lần gửi cuối :").getString()));

        // The recipient is cleared so the next assert proves that picking from the sent list fills
        // it in.
        field(compose, "Gửi tới :").setString("");
        press("Danh sách đã gửi");
        assertEquals("0987654321", ((List) current()).getString(0));
        press("Chọn");
        assertEquals(compose, current());
        assertEquals("0987654321", field(compose, "Gửi tới :").getString());
    }

    @Test
    public void step4CheckAccountShowsItsQuota() throws Exception {
        // Starts on the compose form left by step3.
        press("Kiểm tra tài khoản");
        waitForStatus("Tài khoản 0912345678 còn 4 tin miễn phí .");
        press("Trở về");
    }

    @Test
    public void step5ComposeHelpersUseTheSignatureFromSettings() throws Exception {
        Form compose = (Form) current();
        // Two backs go from compose to accounts to the services list, where the settings command
        // is.
        press("Trở về");
        press("Trở về");
        press("Tuỳ chọn");
        Form settings = (Form) current();
        ((TextField) settings.get(3)).setString("Chúc vui");
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        press("Trở về");
        assertEquals("Chúc vui", AppConfig.getSettings().getSignature());
        assertEquals(0, AppConfig.getSettings().getVibration());
        select(0);
        select(0);
        compose = (Form) current();
        TextField content = field(compose, "Nội dung :");
        content.setString("Hẹn gặp");
        press("Thêm chữ ký");
        // The signature is added on a new line. Clearing the content leaves just the signature.
        assertEquals("Hẹn gặp\nChúc vui", content.getString());
        press("Xoá nội dung");
        assertEquals("Chúc vui", content.getString());
        press("Tắt đếm ký tự");
        assertEquals("Nội dung :160): ", content.getLabel());
        press("Bắt đầu đếm ký tự");
        // With counting on, the label shows the content length over the limit: "Chúc vui" is 8
        // characters of 160.
        assertEquals("Nội dung :8/160): ", content.getLabel());
        press("Thay đổi mấy chủ");
        press("Ok");
        assertEquals(compose, current());
        // Changing hosts and confirming makes the first host active again.
        assertEquals(AppConfig.getSettings().getHosts().elementAt(0), AppConfig.getSettings().getActiveHost());
    }

    @Test
    public void step6StateComesBackFromTheRecordStore() throws Exception {
        // Runs with no screen change and leaves the compose form current for step7.
        AppConfig settings = AppConfig.getSettings();
        String host = settings.getActiveHost();
        settings.getHosts().addElement("http://second.example");
        settings.setActiveHost("http://second.example");
        ConfigStore.saveConfig();
        // The in-memory values are wiped after saving, so each assert below can pass only if
        // loadConfig restored it.
        settings.setServices(new Vector());
        settings.setHistory(new Vector<String>());
        settings.setSignature("");
        settings.setVibration(2);
        settings.setActiveHost("");
        ConfigStore.loadConfig();
        assertEquals(3, settings.getServices().size());
        Account account = (Account) ((Service) settings.getServices().elementAt(0)).getAccounts().elementAt(0);
        assertEquals("0912345678", account.getUsername());
        assertEquals("4", account.getRemainingQuota());
        assertEquals("0987654321", settings.getHistory().elementAt(0));
        assertEquals("Chúc vui", settings.getSignature());
        assertEquals(0, settings.getVibration());
        assertEquals("http://second.example", settings.getActiveHost());
        // The original host is put back so later steps keep reaching the local gateway.
        settings.setActiveHost(host);
    }

    @Test
    public void step7CaptchaIsAnsweredAndTheMessageResent() throws Exception {
        // Two backs reach the services list; row 1 is the service the gateway answers with a
        // captcha.
        press("Trở về");
        press("Trở về");
        select(1);
        addAccount("0901234567", "secret");
        select(0);
        Form compose = (Form) current();
        field(compose, "Gửi tới :").setString("0911111111");
        field(compose, "Nội dung :").setString("Mã");
        press("Gửi");
        waitForStatus("Điền ký tự");
        // The gateway prints the expected characters for this account, and the test copies them
        // into the response form.
        Matcher captcha = Pattern.compile("captcha for mobifone/0901234567: (\\w+)").matcher(gatewayOutput);
        assertTrue(captcha.find());
        Form response = (Form) current();
        // The test expects the captcha image at item 1 and the input field at item 2 of the
        // response form.
        assertNotNull(((javax.microedition.lcdui.ImageItem) response.get(1)).getImage());
        ((TextField) response.get(2)).setString(captcha.group(1));
        press("Gửi");
        waitForStatus("Đã gửi tin nhắn tới 0911111111 .");
        press("Trở về");
    }

    @Test
    public void step8SentListIsClearedAfterConfirmation() throws Exception {
        press("Danh sách đã gửi");
        List sent = (List) current();
        // Two entries: the one saved in step3 and brought back in step6, and the one from step7.
        assertEquals(2, sent.size());
        press("Xoá tất cả");
        // Answering no must leave the list unchanged; "Xoá" then removes only the selected entry.
        press("Không");
        assertEquals(2, sent.size());
        press("Xoá");
        assertEquals(1, sent.size());
        press("Xoá tất cả");
        press("Đồng ý");
        // After agreeing, the same list screen returns, now empty, and the saved history is empty
        // too.
        assertEquals(sent, current());
        assertEquals(0, sent.size());
        assertEquals(0, AppConfig.getSettings().getHistory().size());
        press("Trở về");
    }

    @Test
    public void step9NetworkErrorsAreShown() throws Exception {
        // With the gateway gone, each loader takes its connection-error path. waitFor makes sure
        // the process has ended before the first request.
        gateway.destroy();
        gateway.waitFor();
        press("Kiểm tra tài khoản");
        waitForStatus("Lỗi kết nối . Không thể kiểm tra tài khoản .");
        press("Trở về");
        press("Gửi");
        waitForStatus("Lỗi kết nối . Không thể gửi tin nhắn .");
        press("Trở về");
        press("Trở về");
        press("Trở về");
        // Three backs return to the services list, whose config download shows ConfigLoader's
        // error text.
        press("Tải cấu hình");
        waitForStatus("Lỗi kết nối . Không thể tải cấu hình mới .");
    }

    private static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    private static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Finds the command by label among the screen's commands and calls the screen's listener
     * directly on the test thread. It then waits up to 500 ms for the screen to change, but
     * returns anyway, since some commands keep the same screen.
     */
    private static void press(String label) throws Exception {
        Displayable screen = current();
        // getCommands and getCommandListener are non-public members of the emulator's Displayable,
        // so they are reached through reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
                // the display changes screens on its own thread
                for (int wait = 0; wait < 5 && current() == screen; wait++) {
                    Thread.sleep(100);
                }
                return;
            }
        }
        // A missing label fails the test at once instead of leaving it to time out later.
        fail("no command " + label + " on " + screen.getTitle());
    }

    private static void show(final Displayable screen) throws Exception {
        // setCurrent takes effect on the display's own thread, so the switch is awaited.
        display().setCurrent(screen);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current() == screen;
            }
        });
    }

    /**
     * Selects a row of the current List, then opens it with "Chọn".
     */
    private static void select(int row) throws Exception {
        ((List) current()).setSelectedIndex(row, true);
        press("Chọn");
    }

    /**
     * Expects to start on an accounts list. The add form's item 0 is the username and item 1 the
     * password, and "Lưu" saves them.
     */
    private static void addAccount(String username, String password) throws Exception {
        press("Thêm");
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(username);
        ((TextField) form.get(1)).setString(password);
        press("Lưu");
    }

    /**
     * Matches on a label prefix because some labels carry extra text, such as the character
     * counter on the content field.
     */
    private static TextField field(Form form, String labelStart) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && form.get(i).getLabel().startsWith(labelStart)) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + labelStart);
    }

    /**
     * Waits until the current screen is a Form whose first item is a StringItem with exactly this
     * text.
     */
    private static void waitForStatus(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Displayable screen = current();
                return screen instanceof Form && ((Form) screen).size() > 0 && ((Form) screen).get(0) instanceof StringItem
                        && text.equals(((StringItem) ((Form) screen).get(0)).getText());
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 300 tries, about 30 seconds; the condition is checked once
        // more so a late success still passes.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.call());
    }
}
