// Stand-in for the wireless device, which is not here (test-only, no part of the app).
package com.elretec.manager.transports;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Built on Robolectric's Bluetooth shadows, it answers LE scans, takes a GATT connection and echoes
 * each packet written to it, reaching Wireless only through the callbacks that Wireless overrides.
 * Its ScanningAdapter shadow is named in src/test/resources/robolectric.properties.
 */
public class WirelessDevice
{
    static final String Address = "C0:FF:EE:00:00:01";
    static final int NotificationSize = 20;

    // The device that answers scans
    static volatile WirelessDevice _current;

    volatile byte[] _uid = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    volatile boolean _acceptsBonding = true;
    volatile boolean _advertising;
    volatile int _advertisements = 1;
    volatile boolean _reportsConnection = true;
    volatile int _mtuStatus = BluetoothGatt.GATT_SUCCESS;
    volatile int _connections;
    volatile BluetoothGatt _gatt;

    /** Switches the default adapter on and starts advertising. */
    public void switchOn()
    {
        _current = this;
        _advertising = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Switches the default adapter off; the device no longer advertises. */
    public void switchOff()
    {
        _advertising = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    /** Drops the link, as a device that goes out of range. */
    public void drop()
    {
        shadowOf(_gatt).notifyDisconnection(Address);
    }

    public boolean isClosed()
    {
        return shadowOf(_gatt).isClosed();
    }

    /**
     * Answers one scan with _advertisements records, all queued before the scan call returns: UID at
     * bytes 36 to 41, byte 35 nonzero while it accepts bonding.
     */
    void answer(BluetoothAdapter.LeScanCallback callback)
    {
        if(!_advertising)
            return;

        byte[] record = new byte[62];
        record[35] = (byte)(_acceptsBonding ? 1 : 0);
        System.arraycopy(_uid, 0, record, 36, _uid.length);

        BluetoothDevice device = ShadowBluetoothDevice.newInstance(Address);
        shadowOf(device).setName(Wireless.DeviceName);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        for(int i = 0; i < _advertisements; i++)
            callback.onLeScan(device, -60, record);
    }

    /** Offers the service with its two characteristics and, unless told not to, reports the connection from a thread of its own. */
    void accept(BluetoothGatt gatt)
    {
        BluetoothGattService service = new BluetoothGattService(Wireless.ServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Wireless.WriteAttributeUUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(Wireless.ReadAttributeUUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(read);

        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(read);
        link.setGattCallback(new Link(link.getGattCallback(), read));
        _gatt = gatt;
        _connections++;
        if(_reportsConnection)
            new Thread(() -> link.notifyConnection(Address)).start();
    }

    /** The device's end of a link: hands the GATT events on to the phone, with its own MTU answer, and echoes each packet. */
    class Link extends BluetoothGattCallback
    {
        final BluetoothGattCallback _phone;
        final BluetoothGattCharacteristic _read;

        Link(BluetoothGattCallback phone, BluetoothGattCharacteristic read)
        {
            _phone = phone;
            _read = read;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            _phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            _phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            // The status given here is dropped, and _mtuStatus is reported in its place.
            _phone.onMtuChanged(gatt, mtu, _mtuStatus);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            _phone.onCharacteristicWrite(gatt, characteristic, status);

            // Echo: two-byte little-endian length, then the bytes, in notifications of NotificationSize
            byte[] data = characteristic.getValue();
            byte[] framed = new byte[data.length + 2];
            framed[0] = (byte)data.length;
            framed[1] = (byte)(data.length >> 8);
            System.arraycopy(data, 0, framed, 2, data.length);
            for(int i = 0; i < framed.length; i += NotificationSize)
            {
                _read.setValue(Arrays.copyOfRange(framed, i, Math.min(framed.length, i + NotificationSize)));
                _phone.onCharacteristicChanged(gatt, _read);
            }
        }
    }

    /** Robolectric's adapter shadow, which also lets the current device answer each LE scan once. */
    @Implements(BluetoothAdapter.class)
    public static class ScanningAdapter extends ShadowBluetoothAdapter
    {
        @Implementation
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback)
        {
            boolean started = super.startLeScan(serviceUuids, callback);
            // Android delivers LE scan results later on another thread. Here every record reaches
            // the callback inside startLeScan, before it returns.
            if(started && _current != null)
                _current.answer(callback);
            return started;
        }
    }
}
