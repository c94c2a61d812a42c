// Replacement for CyberLink UPnP (org.cybergarage.upnp, not served): a device's service, whose
// actions and their input arguments come from its service description (SCPD), read on first use.
package org.cybergarage.upnp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Service {
    private final String serviceType;
    private final URL controlUrl;
    private final URL scpdUrl;
    private Map<String, List<String>> actions;

    Service(String serviceType, URL controlUrl, URL scpdUrl) {
        this.serviceType = serviceType;
        this.controlUrl = controlUrl;
        this.scpdUrl = scpdUrl;
    }

    public String getServiceType() {
        return serviceType;
    }

    URL getControlUrl() {
        return controlUrl;
    }

    /** The named action with its input arguments, or null when the service has none by that name. */
    public synchronized Action getAction(String name) {
        if (actions == null) {
            Map<String, List<String>> found = new LinkedHashMap<>();
            try {
                Element actionList = Device.child(Device.fetch(scpdUrl).getDocumentElement(), "actionList");
                for (Node a = actionList == null ? null : actionList.getFirstChild(); a != null; a = a.getNextSibling()) {
                    if (!(a instanceof Element) || !"action".equals(((Element) a).getTagName())) {
                        continue;
                    }
                    List<String> in = new ArrayList<>();
                    Element args = Device.child((Element) a, "argumentList");
                    for (Node g = args == null ? null : args.getFirstChild(); g != null; g = g.getNextSibling()) {
                        // Only input arguments are kept, while CyberLink's actions also list
                        // output arguments.
                        if (g instanceof Element && "in".equals(Device.text((Element) g, "direction"))) {
                            in.add(Device.text((Element) g, "name"));
                        }
                    }
                    found.put(Device.text((Element) a, "name"), in);
                }
            } catch (Exception e) {
                return null;
            }
            actions = found;
        }
        List<String> in = actions.get(name);
        return in == null ? null : new Action(this, name, in);
    }
}
