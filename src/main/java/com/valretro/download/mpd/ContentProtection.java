/*
 * Captures one ContentProtection element as four strings: the scheme and value attributes, the
 * default key ID attribute and the text of a pssh child. Any that is absent stays null.
 * Mpd.isEncrypted treats a set with any such entry as encrypted.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

public class ContentProtection implements Serializable {
    public String schemeIdUri;  // "urn:mpeg:dash:mp4protection:2011"
    public String value;  // "cenc"
    public String cenc__default_KID;
    public String cenc__pssh;

    public static ContentProtection parse(Element element) {
        ContentProtection obj = new ContentProtection();
        obj.schemeIdUri = element.attributeValue("schemeIdUri");
        obj.value = element.attributeValue("value");
        obj.cenc__default_KID = element.attributeValue("default_KID");
        Element psshElem = element.element("pssh");
        if (psshElem != null) {
            obj.cenc__pssh = psshElem.getText();
        }

        return obj;
    }
}
