package com.galsario.fulong.xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One notice of the back-end status file:
 * {@code <be-status><info no="1" kind="system" severity="2" until="..." link="...">text</info></be-status>}.
 */
public class FulongInfoXML {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    private String no;
    private String kind;
    private String severity;
    private String until;
    private String link;
    private String text;

    /** The notices of a status file, in file order; none when the text is not such a file. */
    public static List<FulongInfoXML> parse(String xml) {
        List<FulongInfoXML> notices = new ArrayList<>();
        if (xml == null) {
            return notices;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // external entities and DTDs are read as empty, so no local file or address is reached
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            NodeList infos = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("info");
            for (int i = 0; i < infos.getLength(); i++) {
                Element e = (Element) infos.item(i);
                FulongInfoXML info = new FulongInfoXML();
                info.no = e.getAttribute("no");
                info.kind = e.getAttribute("kind");
                info.severity = e.getAttribute("severity");
                info.until = e.getAttribute("until");
                info.link = e.getAttribute("link");
                info.text = e.getTextContent().trim();
                notices.add(info);
            }
        } catch (Exception e) {
            logger.warn("unreadable status file: {}", e.getMessage());
        }
        return notices;
    }

    public String getNo() {
        return no;
    }

    public String getKind() {
        return kind;
    }

    public String getSeverity() {
        return severity;
    }

    public String getUntil() {
        return until;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }
}
