/*
 * Carries one HTTP reply from HttpClient: the raw body bytes plus the content type, cookie and
 * quota header values, each null until set. getBodyText decodes the body as UTF-8 and passes the
 * text through TextUtil.normalize. Both body accessors treat a missing body as empty, giving an
 * empty string or zero length.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class HttpResponse {
	private byte[] body;
	private String contentType;
	private String quota;
	private String cookie;
	
	public final String getContentType() {
		return contentType;
	}

	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public final String getCookie() {
		return cookie;
	}

	public final void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public final byte[] getBody() {
		return body;
	}

	public final void setBody(byte[] body) {
		this.body = body;
	}

	public final String getQuota() {
		return quota;
	}

	public final void setQuota(String quota) {
		this.quota = quota;
	}

	public final String getBodyText() {
		if (body != null) {
			try {
				return TextUtil.normalize(new String(body, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		} else {
			return "";
		}
	}
	
	public final int getBodyLength() {
		if (body != null) {
			return body.length;
		} else {
			return 0;
		}
	}
}
