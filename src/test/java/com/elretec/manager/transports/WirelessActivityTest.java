/*
 * Runs the activity under Robolectric with a WirelessDevice switched on and uses Start's helpers
 * to type packets and wait for status lines. It checks the connect line, the echoed dump format,
 * the rejection of a bad hex token, and that destroying the activity closes the link.
 */
package com.elretec.manager.transports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WirelessActivityTest
{
    @Test
    public void startConnectsAndEchoesPacketsTypedOnScreen() throws Exception
    {
        WirelessDevice device = new WirelessDevice();
        device.switchOn();
        ActivityController<WirelessActivity> controller = Robolectric.buildActivity(WirelessActivity.class).setup();
        // The layout that holds the status also holds the field at child 0 and the button at child
        // 1, as Start's helpers expect.
        ViewGroup screen = (ViewGroup)controller.get()._status.getParent();

        assertTrue(Start.waitForStatus(screen, "").endsWith(" WIRELESS: Server=" + WirelessDevice.Address + "\n"));
        assertEquals("[3]:01 02 03 \n", Start.send(screen, "01 02 03"));
        assertEquals("[2]:0A FF \n", Start.send(screen, " 0a FF "));
        assertEquals("Not a hex byte: '1FF'\n", Start.send(screen, "01 1FF"));

        controller.destroy();
        // Lets the queued disconnect run before checking that the link is closed.
        controller.get()._transport.awaitTermination(5, TimeUnit.SECONDS);
        assertTrue(device.isClosed());
    }
}
