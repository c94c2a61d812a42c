// Replacement for CyberLink UPnP (org.cybergarage.upnp, not served): the outcome of a control action.
package org.cybergarage.upnp;

public class UPnPStatus {
    private final String description;

    UPnPStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
