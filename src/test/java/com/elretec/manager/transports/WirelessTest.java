/*
 * Drives Wireless directly against a WirelessDevice that echoes each write. As in the activity,
 * each Wireless is built on a single-thread executor by start, and every call goes through on(),
 * which blocks until it returns. A test sets device fields before a call to steer scans, bonding,
 * connection reports and the MTU answer. tearDown switches the device off and stops the thread.
 */
package com.elretec.manager.transports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WirelessTest
{
    Activity _activity;
    WirelessDevice _device = new WirelessDevice();
    byte[] _exchange = new byte[512];
    ExecutorService _thread;

    @Before
    public void setUp()
    {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _device.switchOn();
    }

    @After
    public void tearDown()
    {
        _device.switchOff();
        _thread.shutdownNow();
    }

    /** Builds Wireless on a thread of its own, as its caller does; every later call runs there too. */
    Wireless start(int osVersion) throws Exception
    {
        // Each call replaces the thread, so a test that builds a second Wireless gives it a fresh
        // thread of its own.
        if(_thread != null)
            _thread.shutdownNow();
        _thread = Executors.newSingleThreadExecutor();
        return on(() -> new Wireless(_activity, _exchange, osVersion));
    }

    <T> T on(Callable<T> call) throws Exception
    {
        // get() blocks until the call finishes and rethrows its failure wrapped in an
        // ExecutionException.
        return _thread.submit(call).get();
    }

    byte[] storedBond() throws Exception
    {
        // The bond is kept in the app's private file "WirelessBTA"; after the first connect it
        // must hold the device's UID.
        try(FileInputStream file = _activity.openFileInput("WirelessBTA"))
        {
            return file.readAllBytes();
        }
    }

    @Test
    public void connectBondsAFreshDeviceThenFindsItByItsStoredUID() throws Exception
    {
        // Two advertisement records arrive for one scan, yet only one connection may be made.
        _device._advertisements = 2;
        Wireless wireless = start(15);
        assertTrue(on(() -> wireless.connect()));
        assertEquals(1, _device._connections);
        assertTrue(wireless.name().endsWith(WirelessDevice.Address));
        assertArrayEquals(_device._uid, storedBond());
        on(() -> { wireless.disconnect(); return null; });

        // With bonding refused, this connect can succeed only by matching the UID stored before.
        _device._acceptsBonding = false;
        assertTrue(on(() -> wireless.connect(2000, 1)));

        // The device now advertises a UID that differs from the stored one, so the next connect
        // finds no device and its error ends with "not found)".
        _device._uid = new byte[] {9, 9, 9, 9, 9, 9};
        on(() -> { wireless.disconnect(); return null; });
        assertFalse(on(() -> wireless.connect(300, 1)));
        assertTrue(wireless.getLastError().endsWith("not found)"));
    }

    @Test
    public void connectChecksAdapterAndLocationFirst() throws Exception
    {
        _device.switchOff();
        Wireless wireless = start(15);
        assertFalse(on(() -> wireless.connect(300, 1)));
        assertEquals("Bluetooth adapter is not turned on", wireless.getLastError());

        _device.switchOn();
        // With location off, a version-11 Wireless refuses to connect while a version-12 one
        // connects.
        Settings.Secure.putInt(_activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Wireless android11 = start(11);
        assertFalse(on(() -> android11.connect(300, 1)));
        assertTrue(android11.getLastError().startsWith("Your Location Services are currently off"));

        Wireless android12 = start(12);
        assertTrue(on(() -> android12.connect(2000, 1)));
    }

    @Test
    public void aFailedConnectClosesTheLinkItOpened() throws Exception
    {
        Wireless wireless = start(15);
        // The device takes the link but never reports it, so connect gives up after 300 and must
        // close the link it opened.
        _device._reportsConnection = false;
        assertFalse(on(() -> wireless.connect(300, 1)));
        assertTrue(_device.isClosed());

        _device._reportsConnection = true;
        // The connection is reported, but the MTU answer fails, so connect still fails and leaves
        // the link closed.
        _device._mtuStatus = BluetoothGatt.GATT_FAILURE;
        assertFalse(on(() -> wireless.connect(300, 1)));
        assertFalse(wireless.isConnected());
        assertTrue(_device.isClosed());
    }

    @Test
    public void writeThenReadReturnsTheEchoedPayload() throws Exception
    {
        Wireless wireless = start(15);
        assertTrue(on(() -> wireless.connect()));

        // The 45 bytes come back as a 2-byte length plus 45 bytes, 47 in all, in notifications of
        // 20, 20 and 7; values wrap, e.g. 44*7 = 308 becomes 52.
        byte[] packet = new byte[45];
        for(int i = 0; i < packet.length; i++)
            packet[i] = (byte)(i * 7);
        System.arraycopy(packet, 0, _exchange, 0, packet.length);
        assertTrue(on(() -> wireless.write(packet.length)));
        assertEquals(packet.length, (int)on(() -> wireless.read()));
        assertArrayEquals(packet, Arrays.copyOf(_exchange, packet.length));

        // An empty write echoes only the length header, and read reports 0 with a timeout error.
        assertTrue(on(() -> wireless.write(0)));
        assertEquals(0, (int)on(() -> wireless.read()));
        assertEquals("Read failure (timeout)", wireless.getLastError());
    }

    @Test
    public void lostLinkIsRestoredByTheNextWriteAndDisconnectClosesIt() throws Exception
    {
        Wireless wireless = start(15);
        assertTrue(on(() -> wireless.connect()));

        // The device reports a disconnection, so the next read returns 0 and the link counts as
        // lost.
        _device.drop();
        assertEquals(0, (int)on(() -> wireless.read()));
        assertFalse(wireless.isConnected());

        _exchange[0] = 42;
        // This write reconnects and then sends, and the echo brings 42 back into the buffer.
        assertTrue(on(() -> wireless.write(1)));
        assertEquals(1, (int)on(() -> wireless.read()));
        assertEquals(42, _exchange[0]);

        on(() -> { wireless.disconnect(); return null; });
        assertFalse(wireless.isConnected());
        assertTrue(_device.isClosed());
    }
}
