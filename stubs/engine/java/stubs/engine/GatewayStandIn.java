/*
 * Stand-in for the SSL VPN gateway (a server this project does not have): a plain HTTP server on
 * 127.0.0.1 with the documents and auth steps written down in stubs/README.md, its accounts in
 * gateway-accounts.properties, and a TimeQueryServer for the keep-alive. Every answer is computed
 * from what the client sends.
 */
package stubs.engine;

import com.garsadex.ssl.common.ErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class GatewayStandIn implements TimeQueryServer.Sessions {
    private static volatile GatewayStandIn sCurrent;

    /** One session: pre-auth until its chain is done. */
    static class Session {
        String user;
        final List<Integer> pending = new ArrayList<Integer>();
        boolean online;
        String virtualIp;
        String randCode;
    }

    private final Properties mAccounts = new Properties();
    private final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, String> mTickets = new ConcurrentHashMap<String, String>();
    private final SecureRandom mRandom = new SecureRandom();
    private final KeyPair mRsaKeys;
    private final HttpServer mServer;
    private final TimeQueryServer mTimeQuery;
    private volatile boolean mIsolation;
    private int mNextIp = 2;

    public GatewayStandIn() throws Exception {
        try (InputStream in = GatewayStandIn.class.getResourceAsStream("/gateway-accounts.properties")) {
            mAccounts.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mRsaKeys = generator.generateKeyPair();
        mTimeQuery = new TimeQueryServer(this);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/por/", this::handle);
    }

    public static GatewayStandIn current() {
        return sCurrent;
    }

    public GatewayStandIn start() throws IOException {
        mTimeQuery.start();
        mServer.start();
        sCurrent = this;
        return this;
    }

    public void close() {
        sCurrent = null;
        mServer.stop(0);
        mTimeQuery.close();
    }

    /** The address an app logs in to. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public KeyPair rsaKeys() {
        return mRsaKeys;
    }

    public TimeQueryServer timeQuery() {
        return mTimeQuery;
    }

    /** Forgets every ticket handed out, as a gateway whose tickets were revoked. */
    public void revokeTickets() {
        mTickets.clear();
    }

    public void setIsolation(boolean isolation) {
        mIsolation = isolation;
    }

    /** The picture code last drawn for a session, as a user would read it off the picture. */
    public String randCodeOf(String session) {
        Session s = mSessions.get(session);
        return s == null ? null : s.randCode;
    }

    public String virtualIpOf(String session) {
        Session s = mSessions.get(session);
        return s != null && s.online ? s.virtualIp : null;
    }

    @Override
    public boolean isValid(String session) {
        Session s = mSessions.get(session);
        return s != null && s.online;
    }

    @Override
    public synchronized String rotate(String oldSession) {
        Session s = mSessions.get(oldSession);
        if (s == null || !s.online) {
            return null;
        }
        String id = newId();
        mSessions.put(id, s);
        return id;
    }

    private String newId() {
        return new BigInteger(128, mRandom).toString(16);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange);
        String sessionId = cookie(exchange, "TWFID");
        Session session = sessionId == null ? null : mSessions.get(sessionId);
        String answer;
        switch (path) {
            case "/por/login_auth.csp":
                answer = loginAuth();
                break;
            case "/por/login.csp":
                answer = login(sessionId, session, form);
                break;
            case "/por/rand_code.csp":
                if (session == null) {
                    send(exchange, 403, new byte[0]);
                    return;
                }
                session.randCode = String.valueOf(1000 + mRandom.nextInt(9000));
                send(exchange, 200, drawCode(session.randCode));
                return;
            case "/por/conf.csp":
            case "/por/rclist.csp":
                if (session == null || !session.online) {
                    send(exchange, 403, new byte[0]);
                    return;
                }
                answer = path.equals("/por/conf.csp") ? conf() : resources();
                break;
            case "/por/changepwd.csp":
                answer = changePassword(session, form);
                break;
            case "/por/logout.csp":
                answer = logout(sessionId);
                break;
            case "/por/timequery.csp":
                answer = "logout".equals(form.get("msg")) ? logout(form.get("oldsessid")) : "";
                break;
            default:
                send(exchange, 404, new byte[0]);
                return;
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private String loginAuth() {
        String id = newId();
        mSessions.put(id, new Session());
        RSAPublicKey key = (RSAPublicKey) mRsaKeys.getPublic();
        return "<Auth><TwfID>" + id + "</TwfID><RSA_ENCRYPT_KEY>" + key.getModulus().toString(16)
                + "</RSA_ENCRYPT_KEY><RSA_ENCRYPT_EXP>" + key.getPublicExponent()
                + "</RSA_ENCRYPT_EXP><EFLAG>close</EFLAG></Auth>";
    }

    private synchronized String login(String sessionId, Session session, Map<String, String> form) {
        int type = Integer.parseInt(form.getOrDefault("authType", "-1"));
        if (type == 16) {
            Session known = mSessions.get(form.get("twfid"));
            return known != null && known.online ? reply(0, "", -1, form.get("twfid"), "")
                    : refuse(ErrorCode.SF_ERROR_SESSION_INVALID, "session is not logged in");
        }
        if (session == null) {
            return refuse(ErrorCode.SF_ERROR_SESSION_INVALID, "no pre-auth session");
        }
        if (session.user == null) {
            return firstStep(sessionId, session, type, form);
        }
        if (type == 2 && "1".equals(form.get("resend"))) {
            return reply(0, "", 2, sessionId, smsFields(session.user));
        }
        if (session.pending.isEmpty() || session.pending.get(0) != type) {
            return refuse(ErrorCode.SF_ERROR_AUTH_TYPE_INVALID, "unexpected step " + type);
        }
        String user = session.user;
        switch (type) {
            case 0:
                if (!user.equals(certificateUser(sessionId, form))) {
                    return refuse(ErrorCode.SF_ERROR_CERTIFICATE_INVALID, "certificate refused");
                }
                break;
            case 1:
                if (!user.equals(form.get("name")) || !account(user, "password").equals(form.get("password"))) {
                    return refuse(ErrorCode.SF_ERROR_PASSWOR_INVALID, "wrong user name or password");
                }
                break;
            case 2:
                if (!account(user, "sms").equals(form.get("smscode"))) {
                    return refuse(ErrorCode.SF_ERROR_SMS_PASSWORD_INVALID, "wrong SMS code");
                }
                break;
            case 6:
                if (!account(user, "reply").equals(form.get("reply"))) {
                    return refuse(ErrorCode.SF_ERROR_CHALLENGE_FAILED, "wrong challenge reply");
                }
                break;
            case 7:
                if (!account(user, "token").equals(form.get("token"))) {
                    return refuse(ErrorCode.SF_ERROR_TOKEN_PASSWORD_INCORRECT, "wrong token");
                }
                break;
            case 20:
                if (!account(user, "password").equals(form.get("oldpassword"))) {
                    return refuse(ErrorCode.SF_ERROR_CHPWD_WRONG_PWD, "wrong old password");
                }
                // fall through: the new password is checked as for a forced renewal
            case 18:
                String newPassword = form.getOrDefault("newpassword", "");
                if (!meetsPolicy(newPassword)) {
                    return refuse(ErrorCode.SF_ERROR_CHPWD_SAFE_POLICY, mAccounts.getProperty("gateway.policy"));
                }
                mAccounts.setProperty(user + ".password", newPassword);
                break;
            default:
                return refuse(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT, "unsupported step " + type);
        }
        session.pending.remove(0);
        return next(sessionId, session);
    }

    /** The step that names the user: password, certificate, code or ticket. */
    private String firstStep(String sessionId, Session session, int type, Map<String, String> form) {
        String user;
        switch (type) {
            case 1:
                user = form.get("name");
                if (user == null || !account(user, "password").equals(form.get("password"))) {
                    return refuse(ErrorCode.SF_ERROR_PASSWOR_INVALID, "wrong user name or password");
                }
                if ("1".equals(account(user, "randcode"))) {
                    String code = form.get("svpn_rand_code");
                    if (code == null) {
                        return reply(0, "", 22, sessionId, "");
                    }
                    if (!code.equals(session.randCode)) {
                        return refuse(ErrorCode.SF_ERROR_CHARACTERS_INCORRECT, "wrong picture code");
                    }
                }
                break;
            case 0:
                user = certificateUser(sessionId, form);
                if (user == null) {
                    return refuse(ErrorCode.SF_ERROR_CERTIFICATE_INVALID, "certificate refused");
                }
                break;
            case 11:
                user = userWith("code", form.get("code"));
                if (user == null) {
                    return refuse(ErrorCode.SF_ERROR_PASSWOR_INVALID, "unknown code");
                }
                break;
            case 2048:
                user = mTickets.get(form.getOrDefault("ticket", ""));
                if (user == null) {
                    return refuse(ErrorCode.SF_ERROR_TICKET_AUTH_DISABLE, "ticket refused");
                }
                break;
            default:
                return refuse(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT, "unsupported first step " + type);
        }
        session.user = user;
        session.pending.clear();
        for (String step : account(user, "chain").split(",")) {
            if (!step.trim().isEmpty()) {
                session.pending.add(Integer.valueOf(step.trim()));
            }
        }
        // a chain whose next step is the one just passed has it done already
        if (!session.pending.isEmpty() && session.pending.get(0) == type) {
            session.pending.remove(0);
        }
        return next(sessionId, session);
    }

    private String next(String sessionId, Session session) {
        if (!session.pending.isEmpty()) {
            int step = session.pending.get(0);
            String extra = step == 2 ? smsFields(session.user)
                    : step == 6 ? "<Challenge>" + account(session.user, "challenge") + "</Challenge>"
                    : step == 18 || step == 20 ? "<PasswordPolicy>" + mAccounts.getProperty("gateway.policy") + "</PasswordPolicy>"
                    : "";
            return reply(0, "", step, sessionId, extra);
        }
        session.online = true;
        session.virtualIp = "10.8.0." + mNextIp++;
        String ticket = "";
        if ("1".equals(account(session.user, "ticket"))) {
            String code = newId();
            mTickets.put(code, session.user);
            ticket = "<Ticket>" + code + "</Ticket><TicketEnable>1</TicketEnable>";
        }
        return reply(0, "", -1, sessionId, ticket);
    }

    private String certificateUser(String sessionId, Map<String, String> form) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(form.get("cert"))));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert.getPublicKey());
            signature.update(sessionId.getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getDecoder().decode(form.get("sign")))) {
                return null;
            }
            cert.checkValidity();
            return userWith("cert", cert.getSubjectX500Principal().getName());
        } catch (Exception e) {
            return null;
        }
    }

    private String changePassword(Session session, Map<String, String> form) {
        if (session == null || !session.online) {
            return refuse(ErrorCode.SF_ERROR_VPN_NOT_LOGIN, "not logged in");
        }
        if (!account(session.user, "password").equals(form.get("oldpassword"))) {
            return refuse(ErrorCode.SF_ERROR_CHPWD_WRONG_PWD, "wrong old password");
        }
        if (!meetsPolicy(form.getOrDefault("newpassword", ""))) {
            return refuse(ErrorCode.SF_ERROR_CHPWD_SAFE_POLICY, mAccounts.getProperty("gateway.policy"));
        }
        mAccounts.setProperty(session.user + ".password", form.get("newpassword"));
        return reply(0, "", -1, "", "");
    }

    private String logout(String sessionId) {
        if (sessionId != null) {
            mSessions.remove(sessionId);
        }
        return "logout=done";
    }

    private String conf() {
        StringBuilder rules = new StringBuilder();
        for (String rule : mAccounts.getProperty("gateway.whitelist").split(",")) {
            int at = rule.lastIndexOf('=');
            rules.append("<rule><host>").append(rule.substring(0, at)).append("</host><is_resolved>")
                    .append(rule.substring(at + 1)).append("</is_resolved></rule>");
        }
        return "<Conf><VpnDomain>127.0.0.1</VpnDomain>"
                + "<TimeQuery><Host>127.0.0.1</Host><Port>" + mTimeQuery.getPort() + "</Port></TimeQuery>"
                + "<L3VPN>1</L3VPN><Isolation>" + (mIsolation ? 1 : 0) + "</Isolation><VpnLine>0</VpnLine>"
                + "<SSL>1</SSL><LinkCipher><L3VPN>AES128-SHA</L3VPN></LinkCipher><Engine><L3VPN>1</L3VPN></Engine>"
                + "<AuthCipher>AES128-SHA</AuthCipher><GMMode>0</GMMode>"
                + "<EMM><NetworkWhiteList>" + rules + "</NetworkWhiteList></EMM></Conf>";
    }

    private String resources() {
        StringBuilder xml = new StringBuilder("<Resource>");
        appendResources(xml, "L3VPN", mAccounts.getProperty("gateway.l3vpn"));
        appendResources(xml, "WEB", mAccounts.getProperty("gateway.web"));
        xml.append("<Dns><Filter></Filter><Data>").append(mAccounts.getProperty("gateway.dnsdata"))
                .append("</Data><DnsServer>").append(mAccounts.getProperty("gateway.dnsserver"))
                .append("</DnsServer></Dns></Resource>");
        return xml.toString();
    }

    private static void appendResources(StringBuilder xml, String type, String list) {
        for (String rc : list.split(",")) {
            String[] parts = rc.split(":", 2);
            xml.append("<Rc><Type>").append(type).append("</Type><Name>").append(parts[0])
                    .append("</Name><Host>").append(parts[1]).append("</Host></Rc>");
        }
    }

    private boolean meetsPolicy(String password) {
        return password.length() >= 8 && password.matches(".*\\d.*");
    }

    private String account(String user, String key) {
        return mAccounts.getProperty(user + "." + key, "");
    }

    private String userWith(String key, String value) {
        for (String name : mAccounts.stringPropertyNames()) {
            if (name.endsWith("." + key) && mAccounts.getProperty(name).equals(value) && value != null) {
                return name.substring(0, name.length() - key.length() - 1);
            }
        }
        return null;
    }

    private String smsFields(String user) {
        return "<Phone>" + account(user, "phone") + "</Phone><CountDown>60</CountDown>";
    }

    private static String refuse(ErrorCode code, String message) {
        return reply(code.value, message, -1, "", "");
    }

    private static String reply(int code, String message, int next, String twfid, String extra) {
        return "<Auth><ErrorCode>" + code + "</ErrorCode><Message>" + message + "</Message><NextAuth>" + next
                + "</NextAuth><TwfID>" + twfid + "</TwfID>" + extra + "</Auth>";
    }

    /** Draws the code as seven-segment digits, so no font is needed. */
    private static byte[] drawCode(String code) throws IOException {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] bars = {{2, 0, 8, 2}, {10, 2, 2, 8}, {10, 12, 2, 8}, {2, 20, 8, 2}, {0, 12, 2, 8}, {0, 2, 2, 8}, {2, 10, 8, 2}};
        BufferedImage image = new BufferedImage(16 * code.length() + 4, 26, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            int on = segments[code.charAt(i) - '0'];
            for (int bar = 0; bar < 7; bar++) {
                if ((on >> bar & 1) != 0) {
                    g.fillRect(4 + 16 * i + bars[bar][0], 2 + bars[bar][1], bars[bar][2], bars[bar][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        String text = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
            text = text + "&" + new String(body, StandardCharsets.UTF_8);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"),
                        URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
