/*
 * Turns a notification parsed from FulongInfoXML into a JSON-shaped object. kind, link, text and
 * until are copied as strings, and severity and the notification number are parsed into integers.
 * There are no setters, so the values are fixed once constructed.
 */
package com.galsario.fulong.json;

import com.galsario.fulong.util.UrlUtils;
import com.galsario.fulong.xml.FulongInfoXML;

public class FulongNotificationJson {
    private Integer id;
    private String kind;
    private Integer severity;
    private String until;
    private String text;
    private String link;

    public FulongNotificationJson(FulongInfoXML notification) {
        this.kind = notification.getKind();
        // An empty or null severity leaves the field null. A non-numeric string throws
        // NumberFormatException out of the constructor.
        if (!UrlUtils.isEmpty(notification.getSeverity())) {
            this.severity = Integer.parseInt(notification.getSeverity());
        }
        this.link = notification.getLink();
        // The XML's "no" value becomes id, with the same empty-skip and NumberFormatException
        // behaviour as severity.
        if (!UrlUtils.isEmpty(notification.getNo())) {
            this.id = Integer.parseInt(notification.getNo());
        }
        this.text = notification.getText();
        this.until = notification.getUntil();
    }

    public Integer getId() {
        return this.id;
    }

    public String getKind() {
        return this.kind;
    }

    public Integer getSeverity() {
        return this.severity;
    }

    public String getUntil() {
        return this.until;
    }

    public String getText() {
        return this.text;
    }

    public String getLink() {
        return this.link;
    }
}
