/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML answer to a type-2 command: its ctl element and one rsp element per resource, each
 * holding KEY(value) pairs.
 */
public class Type2CmdResponse {
    private static final Pattern RSP = Pattern.compile("<rsp>(.*?)</rsp>", Pattern.DOTALL);
    private static final Pattern PAIR = Pattern.compile("(\\w+)\\(([^)]*)\\)");
    private final String xml;

    public Type2CmdResponse(String xml) {
        this.xml = xml;
    }

    public String[] getXmlTaggedRspStringArray() {
        List<String> rsps = new ArrayList<>();
        for (Matcher m = RSP.matcher(xml); m.find(); ) {
            rsps.add(m.group());
        }
        return rsps.toArray(new String[0]);
    }

    public Properties[] getRspElementPropertiesObject() {
        List<Properties> rsps = new ArrayList<>();
        for (Matcher m = RSP.matcher(xml); m.find(); ) {
            Properties properties = new Properties();
            for (Matcher pair = PAIR.matcher(m.group(1)); pair.find(); ) {
                properties.setProperty(pair.group(1), pair.group(2).trim());
            }
            rsps.add(properties);
        }
        return rsps.toArray(new Properties[0]);
    }

    public Ctl getCtl() {
        return new Ctl();
    }

    /** The ctl element; a value it does not hold is null. */
    public class Ctl {
        public String getRc() {
            return element("rc");
        }

        public String getRsn() {
            return element("rsn");
        }

        public String getRsnmsg() {
            return element("rsnmsg");
        }

        public String getRsntxt() {
            return element("rsntxt");
        }

        private String element(String name) {
            Matcher m = Pattern.compile("<ctl>.*<" + name + ">(.*?)</" + name + ">.*</ctl>", Pattern.DOTALL).matcher(xml);
            return m.find() ? m.group(1) : null;
        }
    }
}
