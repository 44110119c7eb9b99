package com.elretec.manager.transports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WirelessActivityTest
{
    String send(ViewGroup screen, String packet) throws Exception
    {
        String before = Start.status(screen);
        ((EditText)screen.getChildAt(0)).setText(packet);
        assertTrue(screen.getChildAt(1).performClick());
        return Start.waitForStatus(screen, before).substring(before.length());
    }

    @Test
    public void startConnectsAndEchoesPacketsTypedOnScreen() throws Exception
    {
        WirelessDevice device = new WirelessDevice();
        device.switchOn();
        ActivityController<WirelessActivity> controller = Robolectric.buildActivity(WirelessActivity.class).setup();
        ViewGroup screen = (ViewGroup)controller.get()._status.getParent();

        assertTrue(Start.waitForStatus(screen, "").endsWith(" WIRELESS: Server=" + WirelessDevice.Address + "\n"));
        assertEquals("[3]:01 02 03 \n", send(screen, "01 02 03"));
        assertEquals("[2]:0A FF \n", send(screen, " 0a FF "));
        assertEquals("Not a hex byte: '1FF'\n", send(screen, "01 1FF"));

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get()._transport.awaitTermination(5, TimeUnit.SECONDS);
        assertTrue(device.isClosed());
    }
}
