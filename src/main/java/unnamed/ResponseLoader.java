/*
 * Background thread that sends one request on behalf of a ResponseForm. The request uses the
 * server settings plus the form's action, account, recipient, message, type and input text. The
 * reply is then shown on that same form.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

final class ResponseLoader extends Thread {

    ResponseLoader(ResponseForm form) {
        this.form = form;
    }

    public void run() {
        HttpResponse response;
        try {
            response = HttpClient.sendSms(ResponseForm.getSettings(form).getActiveHost(),
                    ResponseForm.getSettings(form).getCode(),
                    ResponseForm.getSettings(form).getToken(),
                    ResponseForm.getAction(form),
                    ResponseForm.getAccount(form),
                    ResponseForm.getRecipient(form),
                    ResponseForm.getMessage(form),
                    ResponseForm.getMessageType(form),
                    ResponseForm.getInputField(form).getString());
            // The type is lowercased and matched without its parameters (such as a charset); a
            // reply with no type is shown as text. Any other type leaves the form unchanged and
            // finishLoading is not called.
            String type = response.getContentType() == null ? "text/html" : response.getContentType().toLowerCase();
            if (type.startsWith("text/html")) {
                ResponseForm.getStatusItem(form).setText(response.getBodyText());
                if ("sms".equals(ResponseForm.getAction(form))) {
                    ResponseForm.getSettings(form).addHistoryEntry(ResponseForm.getRecipient(form));
                    ResponseForm.getAccount(form).setLastSendTime(System.currentTimeMillis());
                }
                if (ResponseForm.getListener(form) != null) {
                    ResponseForm.getListener(form).onChanged(response);
                }
                ResponseForm.finishLoading(form);
            } else if (type.startsWith("image/jpg")) {
                // the server asks for the characters shown in the image
                ResponseForm.getStatusItem(form).setText("Điền ký tự");
                byte[] body = response.getBody();
                // The image is built from the first getBodyLength bytes of the body. The input
                // field and the send command are added so the user can type the characters.
                // The field's text is the last argument of the request above.
                ResponseForm.setImage(form,
                        Image.createImage(body, 0, response.getBodyLength()));
                form.append(ResponseForm.getImageItem(form));
                form.append(ResponseForm.getInputField(form));
                form.addCommand(ResponseForm.getSendCommand(form));
                if (ResponseForm.getListener(form) != null) {
                    ResponseForm.getListener(form).onChanged(response);
                }
                ResponseForm.finishLoading(form);
            }
        } catch (IOException e) {
            // The error text depends on the action; for any action other than "check" or "sms" the
            // status text stays as it was.
            if ("check".equals(ResponseForm.getAction(form))) {
                ResponseForm.getStatusItem(form).setText("Lỗi kết nối . Không thể kiểm tra tài khoản .");
            } else if ("sms".equals(ResponseForm.getAction(form))) {
                ResponseForm.getStatusItem(form).setText("Lỗi kết nối . Không thể gửi tin nhắn .");
            }
        }
    }

    private final ResponseForm form;
}
