/*
 * Feeds four network white-list rules into SystemConfiguration and checks what
 * NetworkWhiteListParser derives from them: inclusive start-end IP ranges for the allow list, and
 * a host-to-address mapping for rules that name a host. The parser takes no input of its own; it
 * reads the configuration singleton that parse filled. The second half shows that the mapping
 * reaches the engine's runtime info once VpnServiceManager reports a login state.
 */
package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.engine.ShadowVpnServiceManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkWhiteListParserTest {
    @Test
    public void confRulesGiveAllowListAndDomainMapping() {
        String rules = "";
        for (String rule : new String[] {"oa.corp:10.0.0.5, 10.0.0.6|1", "10.1.0.1~10.1.0.9|1", "192.168.3.4|1", "mail.corp|0"}) {
            String[] r = rule.split("\\|");
            rules += "<rule><host>" + r[0] + "</host><is_resolved>" + r[1] + "</is_resolved></rule>";
        }
        SystemConfiguration.getInstance().parse(3, "<Conf><TimeQuery><Host>127.0.0.1</Host><Port>443</Port></TimeQuery><EMM><NetworkWhiteList>" + rules
                + "</NetworkWhiteList></EMM></Conf>");
        NetworkWhiteListParser parser = NetworkWhiteListParser.getInstance();
        String allowed = "";
        for (AllowType a : parser.getNetWorkWhiteList()) {
            allowed += a.startIp + "-" + a.endIp + " ";
        }
        // A single address becomes a range whose start equals its end, a tilde pair becomes one
        // range, and the flag-0 host-only rule adds no range; the order follows the rules.
        assertEquals("10.0.0.5-10.0.0.5 10.0.0.6-10.0.0.6 10.1.0.1-10.1.0.9 192.168.3.4-192.168.3.4 ", allowed);
        // Only the rule that pairs a host with addresses produces a mapping, listing its addresses
        // in rule order.
        assertEquals("[{oa.corp=[10.0.0.5, 10.0.0.6]}]", parser.getIp2Dns().toString());

        // the mappings reach the engine on the data line, also when the resource list has no data
        ResourceManager.getInstance().parseRcXml("<Resource><Dns><DnsServer>10.1.0.53</DnsServer></Dns></Resource>");
        Application app = RuntimeEnvironment.getApplication();
        VpnServiceManager.getInstance().init(app);
        NetworkMonitor.getInstance().startMonitor(app);
        try {
            VpnServiceManager.getInstance().updateLoginState(LoginState.LOGIN_STATE_OFFLINE);
        } finally {
            // the monitor is a process-wide singleton, while each test has its own application
            NetworkMonitor.getInstance().stopMonitor(app);
        }
        // Each mapping entry is expected as -1_host_address, with entries joined by semicolons on
        // the data line.
        String info = ShadowVpnServiceManager.lastRuntimeInfo();
        assertTrue(info, info.contains("\r\ndata:-1_oa.corp_10.0.0.5;-1_oa.corp_10.0.0.6\r\n"));
    }
}
