package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.assertEquals;

import com.garsadex.ssl.service.setting.SystemConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkWhiteListParserTest {
    @Test
    public void confRulesGiveAllowListAndDomainMapping() {
        String rules = "";
        for (String rule : new String[] {"oa.corp:10.0.0.5, 10.0.0.6|1", "10.1.0.1~10.1.0.9|1", "192.168.3.4|1", "mail.corp|0"}) {
            String[] r = rule.split("\\|");
            rules += "<rule><host>" + r[0] + "</host><is_resolved>" + r[1] + "</is_resolved></rule>";
        }
        SystemConfiguration.getInstance().parse(3, "<Conf><EMM><NetworkWhiteList>" + rules + "</NetworkWhiteList></EMM></Conf>");
        NetworkWhiteListParser parser = NetworkWhiteListParser.getInstance();
        String allowed = "";
        for (AllowType a : parser.getNetWorkWhiteList()) {
            allowed += a.startIp + "-" + a.endIp + " ";
        }
        assertEquals("10.0.0.5-10.0.0.5 10.0.0.6-10.0.0.6 10.1.0.1-10.1.0.9 192.168.3.4-192.168.3.4 ", allowed);
        assertEquals("[{oa.corp=[10.0.0.5, 10.0.0.6]}]", parser.getIp2Dns().toString());
    }
}
