// Replacement for CyberLink UPnP (org.cybergarage.upnp, not served): a root device read from the
// description document at its SSDP location.
package org.cybergarage.upnp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches and parses the description at the location, resolves each service's control and SCPD
 * URLs against URLBase or else the location, and reads device fields from the XML on each getter
 * call. Unlike CyberLink, only the root device is read, so getService never finds services of
 * embedded devices.
 */
public class Device {
    private final String location;
    private final Element device;
    private final List<Service> services = new ArrayList<>();

    private Device(String location, Element root) throws Exception {
        this.location = location;
        this.device = child(root, "device");
        if (device == null) {
            throw new IllegalArgumentException("no device element");
        }
        String base = text(root, "URLBase");
        URL baseUrl = new URL(base == null || base.isEmpty() ? location : base);
        Element serviceList = child(device, "serviceList");
        if (serviceList != null) {
            for (Node n = serviceList.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "service".equals(((Element) n).getTagName())) {
                    Element s = (Element) n;
                    services.add(new Service(text(s, "serviceType"), new URL(baseUrl, text(s, "controlURL")),
                            new URL(baseUrl, text(s, "SCPDURL"))));
                }
            }
        }
    }

    static Device load(String location) throws Exception {
        return new Device(location, fetch(new URL(location)).getDocumentElement());
    }

    static Document fetch(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            conn.disconnect();
        }
    }

    /** The first child element of that name (no deeper), or null. */
    static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    public String getLocation() {
        return location;
    }

    public String getDeviceType() {
        return text(device, "deviceType");
    }

    public String getFriendlyName() {
        return text(device, "friendlyName");
    }

    public String getManufacture() {
        return text(device, "manufacturer");
    }

    public Service getService(String serviceType) {
        for (Service s : services) {
            if (s.getServiceType().equals(serviceType)) {
                return s;
            }
        }
        return null;
    }
}
