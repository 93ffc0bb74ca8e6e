/*
 * Checks that TicketAuthManager saves the ticket code from GarsadexAuthForward's results together
 * with the global_url setting, keeps the code scrambled in the ticketInfo shared preferences,
 * reloads both on init and clears them. A second pass checks that a ticket saved with false stays
 * in memory and counts as available without being overwritten by the availability check.
 */
package com.garsadex.ssl;

import static org.junit.Assert.*;

import android.app.Application;

import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TicketAuthManagerTest {
    @Test
    public void ticketIsSavedEncryptedReloadedAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        TicketAuthManager tickets = TicketAuthManager.getInstance();
        GarsadexAuthForward forward = GarsadexAuthForward.getInstance();
        tickets.init(app);
        forward.putResult("auth.ticket.key", "TICKET-42");
        forward.putResult("auth.ticketEnable.key", "1");
        SettingManager.getInstance().setGlobalValue("global_url", "https://vpn.example.com");
        tickets.saveTicketInfo(true);
        forward.putResult("auth.ticket.key", null);
        forward.putResult("auth.ticketEnable.key", null);

        // The forward results were nulled just before, so the values read after this second init
        // can only come from what saveTicketInfo(true) stored.
        tickets.init(app);
        assertEquals("TICKET-42", tickets.getmTicketCode());
        assertEquals("https://vpn.example.com", tickets.getmVpnAddress());
        assertTrue(tickets.ticketAuthAvailable(app));
        String stored = app.getSharedPreferences("ticketInfo", 0).getString("ticketCode", "");
        // The stored code must be present but must not contain the plain ticket text; the exact
        // stored form is not checked.
        assertFalse(stored.isEmpty() || stored.contains("TICKET-42"));
        tickets.clearTicketInfo();
        assertFalse(tickets.ticketAuthAvailable(app));

        // a ticket kept in memory only is not reloaded over by the availability check
        tickets.clearTicketInfo();
        forward.putResult("auth.ticket.key", "TICKET-43");
        forward.putResult("auth.ticketEnable.key", "1");
        // With false the ticket is only kept in memory, so nothing is written to the cleared
        // preferences for the check below to reload.
        tickets.saveTicketInfo(false);
        assertTrue(tickets.ticketAuthAvailable(app));
        assertEquals("TICKET-43", tickets.getmTicketCode());
    }
}
