/*
 * Tests the conversation list screen: launching it starts MainService and shows a connection
 * status that follows a DesktopPeer connecting and disconnecting, and existing inbox messages
 * appear as list rows. Each test boots Host itself and waits on screen state with Host.runUntil
 * for up to WAIT_MS; stopService stops the service after each test.
 */
package com.fenlaria.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.Telephony.Sms;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlaria.host.DesktopPeer;
import com.fenlaria.host.Host;
import com.fenlaria.mms.R;
import com.fenlaria.smsserver.MainService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    private static final long WAIT_MS = 20000;

    @After
    public void stopService() {
        Host.app().stopService(new Intent(Host.app(), MainService.class));
        Host.step();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void launchStartsServiceAndShowsStatus() {
        Host.boot();
        ConversationList screen = Robolectric.buildActivity(ConversationList.class).setup().get();
        View empty = screen.findViewById(R.id.empty);
        // The screen finds the service it started as time passes, with no move of the clock by hand.
        assertTrue(Host.runUntil(() -> text(screen.getWindow().getDecorView(), R.id.status)
                .equals(screen.getString(R.string.not_connected)) && empty.getVisibility() == View.VISIBLE, WAIT_MS));
        // The service the screen started is now known to Host.
        assertNotNull(Host.service(MainService.class));
        assertEquals(screen.getString(R.string.no_conversations), text(empty, R.id.empty));

        // A peer from the desktop side; connect returns whether it got through in time.
        DesktopPeer peer = new DesktopPeer();
        assertTrue(peer.connect(WAIT_MS));
        // The status text formats the peer's name into connected_to.
        String connected = String.format(screen.getString(R.string.connected_to), DesktopPeer.NAME);
        assertTrue(Host.runUntil(() -> text(screen.getWindow().getDecorView(), R.id.status).equals(connected), WAIT_MS));
        // Disconnecting must bring the status back.
        peer.disconnect();
        assertTrue(Host.runUntil(() -> text(screen.getWindow().getDecorView(), R.id.status)
                .equals(screen.getString(R.string.not_connected)), WAIT_MS));
    }

    @Test
    public void showsConversations() {
        Host.boot();
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, "5551234");
        values.put(Sms.BODY, "See you at noon");
        // Inserted before the screen starts, so the screen must load existing messages.
        Host.app().getContentResolver().insert(Sms.Inbox.CONTENT_URI, values);

        ConversationList screen = Robolectric.buildActivity(ConversationList.class).setup().get();
        ListView list = screen.findViewById(R.id.conversation_list);
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1, WAIT_MS));
        // A fresh row view built by the adapter, with no view to reuse.
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("5551234", text(item, R.id.from));
        assertEquals("See you at noon", text(item, R.id.subject));
        // With one conversation the empty view is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());
    }
}
