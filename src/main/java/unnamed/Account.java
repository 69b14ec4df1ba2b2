/*
 * Holds one login for a Service: the credentials, the session cookie from the server, the
 * remaining-quota text and the last send timestamp. Forms read these getters to build requests and
 * write the cookie and quota back from each response. It also has static helpers that read a whole
 * stream and turn UTF-8 text into compressed bytes and back. The provider constructors start the
 * quota as N/A and the cookie as an empty string; the no-argument constructor leaves every field
 * at its default.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class Account {
	private String username;
	private String password;
	private String remainingQuota;
	private long lastSendTime;
	private Service provider;
	private String cookie;

	private Account(Service provider) {
		this.provider = provider;
		this.remainingQuota = "N/A";
		this.cookie = "";
	}

	public Account(Service provider, String username, String password) {
		this(provider);
		this.username = username;
		this.password = password;
	}

	public final String getPassword() {
		return password;
	}

	public final Service getProvider() {
		return provider;
	}

	public final String getUsername() {
		return username;
	}

	public final String getCookie() {
		return cookie;
	}

	public final void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Formats the time as day/month/year hour:minute:second with no zero padding, so single-digit
	 * fields show one digit. One is added to MONTH because Calendar months start at zero. A zero
	 * or negative timestamp means no send has been recorded.
	 */
	public final String getLastSendTimeText() {
		if (lastSendTime > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(lastSendTime));
			return cal.get(Calendar.DAY_OF_MONTH) + "/"
					+ (cal.get(Calendar.MONTH) + 1) + "/"
					+ cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY)
					+ ":" + cal.get(Calendar.MINUTE) + ":"
					+ cal.get(Calendar.SECOND);
		} else {
			return "N/A";
		}
	}

	public final long getLastSendTime() {
		return lastSendTime;
	}

	public final void setLastSendTime(long lastSendTime) {
		this.lastSendTime = lastSendTime;
	}

	public final String getRemainingQuota() {
		return remainingQuota;
	}

	public final void setRemainingQuota(String remainingQuota) {
		this.remainingQuota = remainingQuota;
	}

	public Account() {
	
	}
	
	/**
	 * Reads in 1024-byte chunks until read returns -1. Checked IO errors leave unchecked through
	 * rethrow. The stream is left open.
	 */
	public static byte[] readAll(InputStream in) {
		try {
			byte[] buf = new byte[1024];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int readBytes = in.read(buf);
			while (readBytes >= 0) {
				buffer.write(buf, 0, readBytes);
				readBytes = in.read(buf);
			}
			return buffer.toByteArray();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Returns null if building the stream, reading it or closing it throws an IOException. The
	 * stream is closed only on success.
	 */
	public static String decompressToString(byte[] data) {
		String result = null;
		try {
			DecompressingInputStream in = new DecompressingInputStream(
	                new ByteArrayInputStream(data), 1, false);
			byte[] output = Account.readAll(in);
			result = new String(output, "UTF-8");
			in.close();
		} catch (IOException e) {
		}
		return result;
	}
	
	/**
	 * Returns null if encoding or compression throws an IOException. The bytes are taken from the
	 * byte buffer only after the compressing stream is closed.
	 */
	public static byte[] compressToBytes(String data) {
		byte[] compressedData = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();	
			CompressingOutputStream comp = new CompressingOutputStream(out, 1024, 1, 5000, 5000);
			comp.write(data.getBytes("UTF-8"));
			comp.close();
			compressedData= out.toByteArray();
		} catch (IOException e) {
		}
		return compressedData;
		}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
