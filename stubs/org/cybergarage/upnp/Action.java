// Replacement for CyberLink UPnP (org.cybergarage.upnp, not served): a control action posted to its
// service over SOAP. Input arguments go in the order the service description lists them; one left
// unset goes empty.
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Action {
    private final Service service;
    private final String name;
    private final List<String> inArguments;
    private final Map<String, String> values = new HashMap<>();
    private UPnPStatus status = new UPnPStatus("");

    Action(Service service, String name, List<String> inArguments) {
        this.service = service;
        this.name = name;
        this.inArguments = inArguments;
    }

    public void setArgumentValue(String argName, String value) {
        values.put(argName, value);
    }

    public void setArgumentValue(String argName, int value) {
        setArgumentValue(argName, String.valueOf(value));
    }

    public UPnPStatus getStatus() {
        return status;
    }

    /** Posts the action; true when the device answers 200, else getStatus() tells why. */
    public boolean postControlAction() {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + name + " xmlns:u=\"" + service.getServiceType() + "\">");
        for (String arg : inArguments) {
            String v = values.get(arg);
            body.append('<').append(arg).append('>').append(escape(v == null ? "" : v)).append("</").append(arg).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        try {
            HttpURLConnection conn = (HttpURLConnection) service.getControlUrl().openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + name + "\"");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                status = new UPnPStatus("OK");
                return true;
            }
            String answer = read(conn.getErrorStream());
            // A UPnP fault names its reason in errorDescription.
            Matcher errorText = Pattern.compile("<errorDescription>([^<]*)<").matcher(answer);
            // Only the description text is kept, and the fault's errorCode is never read, while
            // CyberLink's status carries that code as well.
            status = new UPnPStatus(errorText.find() ? errorText.group(1).trim() : "HTTP " + code);
        } catch (Exception e) {
            status = new UPnPStatus(String.valueOf(e.getMessage()));
        }
        return false;
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
