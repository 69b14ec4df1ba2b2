/*
 * Sends the app's requests to a configured server through MIDP HttpConnection: GETs for config and
 * status, and a form-encoded POST to a per-provider path that sends a message. Each public method
 * builds a URL ending in a rnd timestamp and passes it to fetch or post. These open the connection
 * with shared headers and copy the content type, any Set-Cookie value (and, for POST, a Quota
 * header) and the whole body into an HttpResponse. Every stream and the connection are closed in
 * finally. Checked exceptions escape unchecked through rethrow.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {
	private static String userAgent = "J2ME/O4F2/" + "2.0.0" + "/MIDP-2.0 Configuration/CLDC-1.1";

	/**
	 * Content-Type is set only for GET and POST; any other method is sent without one.
	 */
	private static HttpConnection openConnection(String url, String method) throws IOException {
		HttpConnection con = (HttpConnection) Connector.open(url);
		con.setRequestMethod(method);
		con.setRequestProperty("User-Agent", userAgent);
		con.setRequestProperty("Keep-Alive", "300");
		con.setRequestProperty("Connection", "keep-alive");
		if ("GET".equals(method)) {
			con.setRequestProperty("Content-Type", "text/html");
		} else if ("POST".equals(method)) {
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		return con;
	}

	private static HttpResponse fetch(String url) {
		try {
			HttpResponse result = new HttpResponse();
			HttpConnection con = null;
			InputStream in = null;
			try {
				con = openConnection(url, "GET");
				// getResponseCode sends the request and reads the status line before the stream
				// and headers are used. The status value is discarded, so a response is built
				// whatever the code.
				con.getResponseCode();
				in = con.openInputStream();
				result.setContentType(con.getHeaderField("Content-Type"));
				String cookie = con.getHeaderField("Set-Cookie");
				// An empty or missing Set-Cookie leaves the response cookie null.
				if (!Service.isEmpty(cookie)) {
					result.setCookie(cookie);
				}
				result.setBody(Account.readAll(in));
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (con != null) {
					try {
						con.close();
					} catch (Exception e) {
					}
				}
			}
			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static HttpResponse post(String url, String postBody) {
		try {
			HttpResponse result = new HttpResponse();
			HttpConnection con = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				con = openConnection(url, "POST");
				// The body has to be written and flushed before getResponseCode, because once the
				// request is sent the output stream can no longer be written.
				out = con.openOutputStream();
				out.write(postBody.getBytes());
				out.flush();
				con.getResponseCode();
				in = con.openInputStream();
				result.setContentType(con.getHeaderField("Content-Type"));
				String cookie = con.getHeaderField("Set-Cookie");
				if (!Service.isEmpty(cookie)) {
					result.setCookie(cookie);
				}
				String quota = con.getHeaderField("Quota");
				if (!Service.isEmpty(quota)) {
					result.setQuota(quota);
				}
				result.setBody(Account.readAll(in));
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (con != null) {
					try {
						con.close();
					} catch (Exception e) {
					}
				}
			}
			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static HttpResponse fetchConfig(String serverUrl) throws IOException {
		// The millisecond timestamp makes each request URL different from the last.
		String url = serverUrl + "/config/?rnd=" + System.currentTimeMillis();
		return fetch(url);
	}

	public static HttpResponse fetchStatus(String serverUrl) throws IOException {
		String url = serverUrl + "/status/?rnd=" + System.currentTimeMillis();
		return fetch(url);
	}

	/**
	 * The provider's key is the path segment. Username, password, recipient, message, cookie and
	 * captcha are URL-encoded as UTF-8. Action, code and token are appended as given, and type is
	 * sent as the number in free=; the compose form passes its selected message-type index there.
	 */
	public static HttpResponse sendSms(String serverUrl, String code,
			String token, String action, Account account,
			String recipient, String message, int type, String captcha)
			throws UnsupportedEncodingException {
		String query = serverUrl + "/" + account.getProvider().getKey() + "/?rnd="
				+ System.currentTimeMillis();
		StringBuffer postBody = new StringBuffer();
		postBody.append("action=").append(action);
		postBody.append("&code=").append(code);
		postBody.append("&token=").append(token);
		postBody.append("&username=").append(
				UrlEncoder.encode(account.getUsername(), "utf-8"));
		postBody.append("&password=").append(
				UrlEncoder.encode(account.getPassword(), "utf-8"));
		postBody.append("&sendto=").append(
				UrlEncoder.encode(recipient, "utf-8"));
		postBody.append("&message=").append(
				UrlEncoder.encode(message, "utf-8"));
		postBody.append("&free=").append(type);
		postBody.append("&cookie=").append(
				UrlEncoder.encode(account.getCookie(), "utf-8"));
		postBody.append("&captcha=").append(
				UrlEncoder.encode(captcha, "utf-8"));
		return post(query, postBody.toString());
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
