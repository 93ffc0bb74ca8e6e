/*
 * Parses the gateway's resource-list XML and splits it between two consumers. parseRcXml reads the
 * tree from SystemConfiguration.parseXml, turns each L3VPN Rc entry into a ResType address range
 * handed to IPRcManager, and keeps the Dns part as a small string map for getDnsInfo.
 * containL3vpnRc reads the resources back from IPRcManager rather than from this class.
 * ResourceHandler.htmlDecode is a standalone single-pass decoder of XML/HTML character entities.
 */
package com.garsadex.ssl.service.setting;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.l3vpn.service.IPRcManager;
import com.garsadex.ssl.l3vpn.service.ResType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gateway's resource list (rclist.csp): its L3VPN resources go to IPRcManager, its Dns part is
 * kept for the tunnel.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";
    private static final String TYPE_L3VPN = "L3VPN";

    /** Set by a successful parseRcXml; cleared on logout. */
    public static boolean isAbleWork = false;

    /**
     * Replaced as a whole on each successful parse, never edited in place; null until a parse
     * whose XML has a Dns element.
     */
    private volatile Map<String, String> mDnsInfo;

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that single instance thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final ResourceManager INSTANCE = new ResourceManager();
    }

    /**
     * Reads the resource list: each Rc of Type L3VPN with Host "ip" or "a~b" becomes a ResType;
     * Dns/Filter, Data and DnsServer become the DNS info.
     *
     * @return false if the XML cannot be parsed
     */
    public boolean parseRcXml(String xml) {
        HashMap<String, Object> tree = SystemConfiguration.parseXml(xml);
        if (tree == null) {
            return false;
        }

        List<ResType> resources = new ArrayList<ResType>();
        // parseXml gives one HashMap for a single Rc element and an ArrayList for repeated ones;
        // asList turns both, and a missing Rc, into a list to iterate.
        for (Object item : asList(tree.get("Rc"))) {
            // An Rc without child elements comes back as its text, a String, and is skipped.
            if (!(item instanceof HashMap)) {
                continue;
            }
            Map<?, ?> rc = (Map<?, ?>) item;
            Object host = rc.get("Host");
            if (!TYPE_L3VPN.equals(rc.get("Type")) || !(host instanceof String)) {
                continue;
            }
            String[] ips = ((String) host).split("~");
            if (ips.length == 1) {
                resources.add(new ResType((String) rc.get("Name"), ips[0].trim(), ips[0].trim()));
            } else if (ips.length == 2) {
                resources.add(new ResType((String) rc.get("Name"), ips[0].trim(), ips[1].trim()));
            } else {
                Log.info(TAG, "invalid resource host: " + host);
            }
        }
        // The list is handed over even when empty, so a resource list without L3VPN entries still
        // reaches IPRcManager.
        IPRcManager.getInstance().setL3vpnResources(resources);

        // Staying null without a Dns element means getDnsInfo reports no DNS rather than a map
        // from an earlier parse.
        Map<String, String> dnsInfo = null;
        Object dns = tree.get("Dns");
        if (dns instanceof HashMap) {
            Map<?, ?> dnsMap = (Map<?, ?>) dns;
            dnsInfo = new HashMap<String, String>();
            putIfString(dnsInfo, "filter", dnsMap.get("Filter"));
            putIfString(dnsInfo, "data", dnsMap.get("Data"));
            putIfString(dnsInfo, "dnsserver", dnsMap.get("DnsServer"));
        }
        mDnsInfo = dnsInfo;

        Log.info(TAG, "parse rclist done, l3vpn resources:" + resources.size());
        // Set only after both the resources and the DNS info are stored.
        isAbleWork = true;
        return true;
    }

    private static List<?> asList(Object value) {
        if (value instanceof List) {
            return (List<?>) value;
        }
        List<Object> list = new ArrayList<Object>();
        if (value != null) {
            list.add(value);
        }
        return list;
    }

    /**
     * A Dns child with nested elements arrives as a map or list and is left out.
     */
    private static void putIfString(Map<String, String> map, String key, Object value) {
        if (value instanceof String) {
            map.put(key, (String) value);
        }
    }

    public boolean containL3vpnRc() {
        List<ResType> resources = IPRcManager.getInstance().getL3vpnResources();
        return resources != null && !resources.isEmpty();
    }

    /**
     * @return keys "filter", "data", "dnsserver" (';'-separated IPs), each only when given; null
     * when the list has no Dns part
     */
    public Map<String, String> getDnsInfo() {
        return mDnsInfo;
    }

    public static class ResourceHandler {
        /**
         * Decodes &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric entities (&amp;#39;
         * &amp;#x27;) once; anything else is kept as is.
         *
         * @return the decoded text, "" for null
         */
        public static String htmlDecode(String text) {
            if (text == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder(text.length());
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                // end is -1 when no ';' follows the '&'. In "a&amp;b" at i=1, end is 5, the name
                // is "amp", "&" is appended and i jumps to 6. For "&;" the name is empty,
                // decodeEntity returns null and the '&' is kept.
                int end = c == '&' ? text.indexOf(';', i) : -1;
                String decoded = end > i ? decodeEntity(text.substring(i + 1, end)) : null;
                if (decoded == null) {
                    sb.append(c);
                    i++;
                } else {
                    sb.append(decoded);
                    // Decoded text is not scanned again, so "&amp;lt;" yields "&lt;".
                    i = end + 1;
                }
            }
            return sb.toString();
        }

        private static String decodeEntity(String name) {
            switch (name) {
                case "amp":
                    return "&";
                case "lt":
                    return "<";
                case "gt":
                    return ">";
                case "quot":
                    return "\"";
                case "apos":
                    return "'";
                default:
                    break;
            }
            if (name.length() < 2 || name.charAt(0) != '#') {
                return null;
            }
            try {
                boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                // "#x27" parses as hex 0x27 and "#39" as decimal 39, both giving "'". Bad digits,
                // an empty "#x" or a negative or too-large code point throw an
                // IllegalArgumentException (NumberFormatException is a subclass), and null keeps
                // the text unchanged.
                int codePoint = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
