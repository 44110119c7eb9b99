// Stand-in for the Android host that starts the app (test-only, no part of the app).
package com.elretec.manager.transports;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/**
 * The host's part, here in place of an Android device: sets the device stand-in going, launches
 * WirelessActivity, then types and sends each packet of the system property "packets" (separated
 * by ';') and prints the screen's status lines. Run: mvn -q test -Dtest=Start -Dpackets="01 02 03"
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        new WirelessDevice().switchOn();

        ActivityController<WirelessActivity> controller = Robolectric.buildActivity(WirelessActivity.class).setup();
        ViewGroup screen = (ViewGroup)controller.get()._status.getParent();
        System.out.print(waitForStatus(screen, ""));

        for(String packet : System.getProperty("packets", "").split(";"))
        {
            if(packet.isBlank())
                continue;
            System.out.println("> " + packet.trim());
            System.out.print(send(screen, packet));
        }

        controller.destroy();
        controller.get()._transport.awaitTermination(5, TimeUnit.SECONDS);
    }

    /** Types the packet into the field and clicks Send; returns the status lines that follow. */
    static String send(ViewGroup screen, String packet) throws InterruptedException
    {
        String before = status(screen);
        ((TextView)screen.getChildAt(0)).setText(packet);
        screen.getChildAt(1).performClick();
        return waitForStatus(screen, before).substring(before.length());
    }

    static String status(ViewGroup screen)
    {
        return ((TextView)screen.getChildAt(2)).getText().toString();
    }

    /** Idles the main looper until the status lines differ from before; 40 s at most. */
    static String waitForStatus(ViewGroup screen, String before) throws InterruptedException
    {
        long stoptime = System.currentTimeMillis() + 40000;
        while(status(screen).equals(before) && System.currentTimeMillis() < stoptime)
        {
            Thread.sleep(20);
            // On a device the main looper runs by itself; here runOnUiThread lines appear only
            // when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status(screen);
    }
}
