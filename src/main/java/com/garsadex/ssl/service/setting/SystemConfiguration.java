package com.garsadex.ssl.service.setting;

import com.garsadex.bugreport.logger.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The gateway's configuration documents, parsed per section: 1 = the last auth reply,
 * 2 = login-auth config, 3 = conf.csp. Each section is the tree of the root element's children
 * (see parseXml).
 */
public class SystemConfiguration {
    private static final String TAG = "SystemConfiguration";
    private static final int SECTION_LOGIN_AUTH = 2;
    private static final int SECTION_CONF = 3;
    private static final String ENABLED = "1";

    /** Set by a successful parse; cleared on logout. */
    public static boolean isAbleWork = false;

    /**
     * A concurrent map lets other threads see a section as soon as it is put; parse replaces a
     * tree whole and never edits one in place.
     */
    private final ConcurrentHashMap<Integer, HashMap<String, Object>> mSections =
            new ConcurrentHashMap<Integer, HashMap<String, Object>>();

    private SystemConfiguration() {
    }

    public static SystemConfiguration getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final SystemConfiguration INSTANCE = new SystemConfiguration();
    }

    /**
     * Parses xml and keeps it as the given section, replacing the previous one.
     *
     * @return false if the XML cannot be parsed
     */
    public boolean parse(int section, String xml) {
        // A failed parse keeps the previous tree of this section.
        HashMap<String, Object> tree = parseXml(xml);
        if (tree == null) {
            return false;
        }
        mSections.put(section, tree);
        isAbleWork = true;
        return true;
    }

    /**
     * Turns the root element's children into a map: an element with child elements becomes a
     * HashMap, a leaf becomes its trimmed text, and a name repeated among siblings becomes an
     * ArrayList of those values in document order.
     *
     * @return the map, or null if xml is empty or not well-formed
     */
    public static HashMap<String, Object> parseXml(String xml) {
        // Blank input returns null without logging.
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            // Trimmed because the parser rejects text before an XML declaration.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
            // Only the root's children are kept; its own name and the attributes of every element
            // are dropped.
            return toMap(root);
        } catch (Exception e) {
            Log.error(TAG, "parse xml failed", e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> toMap(Element element) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            // An element with child elements loses its own text; an empty element gives "".
            Object value = hasChildElement(child) ? toMap(child) : child.getTextContent().trim();
            String name = child.getTagName();
            Object old = map.get(name);
            // value is never null, so null here means the name is new in this element.
            if (old == null) {
                map.put(name, value);
            } else if (old instanceof ArrayList) {
                ((ArrayList<Object>) old).add(value);
            } else {
                ArrayList<Object> list = new ArrayList<Object>();
                list.add(old);
                list.add(value);
                map.put(name, list);
            }
        }
        return map;
    }

    private static boolean hasChildElement(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the value under key in the section (String, HashMap or ArrayList), or null
     */
    public Object get(int section, String key) {
        HashMap<String, Object> tree = mSections.get(section);
        return tree == null ? null : tree.get(key);
    }

    public Object get(int section, String key, Object defaultValue) {
        Object value = get(section, key);
        // Only a missing key gives defaultValue; a map or list is returned like a String.
        return value == null ? defaultValue : value;
    }

    /**
     * null when the key holds a map or a list, e.g. a repeated element.
     */
    private String getString(int section, String key) {
        Object value = get(section, key);
        return value instanceof String ? (String) value : null;
    }

    /** A String under key inside the map under mapKey of the conf section. */
    private String getConfString(String mapKey, String key) {
        Object map = get(SECTION_CONF, mapKey);
        Object value = map instanceof HashMap ? ((HashMap<?, ?>) map).get(key) : null;
        return value instanceof String ? (String) value : null;
    }

    public String getVpnDomain() {
        return getString(SECTION_CONF, "VpnDomain");
    }

    /** The session the L3VPN side runs with: taken at its start, replaced when the time query rotates it. */
    public String getSessionId() {
        return (String) SettingManager.getInstance().get("twfid.twfid");
    }

    /**
     * @return the time-query server from TimeQuery, or null if the conf has none
     */
    public VpnInfo getVpnInfo() {
        // null only when TimeQuery has no child elements or is absent.
        if (!(get(SECTION_CONF, "TimeQuery") instanceof HashMap)) {
            return null;
        }
        // Port 0 when it is missing or not a number, since parseInt(null) also throws
        // NumberFormatException. Host may be null.
        int port = 0;
        try {
            port = Integer.parseInt(getConfString("TimeQuery", "Port"));
        } catch (NumberFormatException e) {
            Log.error(TAG, "invalid time query port", e);
        }
        return new VpnInfo(getConfString("TimeQuery", "Host"), port);
    }

    public boolean isIsolationEnable() {
        // Each flag is on only for the exact text "1"; absent or any other text is off.
        return ENABLED.equals(getString(SECTION_CONF, "Isolation"));
    }

    public boolean isL3vpnServiceSupported() {
        return ENABLED.equals(getString(SECTION_CONF, "L3VPN"));
    }

    public boolean isVpnLineEnable() {
        return ENABLED.equals(getString(SECTION_CONF, "VpnLine"));
    }

    public boolean sslProtocolSupported() {
        return ENABLED.equals(getString(SECTION_CONF, "SSL"));
    }

    /** @param svc the service, e.g. "L3VPN" */
    public String getLinkCipher(String svc) {
        return getConfString("LinkCipher", svc);
    }

    /** @param svc the service, e.g. "L3VPN" */
    public String getEnginValue(String svc) {
        return getConfString("Engine", svc);
    }

    public String getGMVersion() {
        return getString(SECTION_CONF, "GMVersion");
    }

    public String getAuthCipher() {
        return getString(SECTION_CONF, "AuthCipher");
    }

    /** @return GMMode, or 0 when absent or not a number */
    public long getGMMode() {
        try {
            // Long.parseLong(null) also throws NumberFormatException, so a missing GMMode gives 0.
            return Long.parseLong(getString(SECTION_CONF, "GMMode"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getConfigEFlag() {
        return getString(SECTION_LOGIN_AUTH, "EFLAG");
    }

    /** The gateway host of the selected line, as LineSelectionModel saved it. */
    public String getVpnHost() {
        // null until a line has been saved.
        return (String) SettingManager.getInstance().getGlobalValue("key.string.L3VPN_HOST");
    }

    /**
     * The time-query server.
     */
    public static class VpnInfo {
        private final String host;
        private final int port;

        VpnInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
}
