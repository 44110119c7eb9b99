/*
 * Turns Android's asynchronous Bluetooth LE callbacks into blocking connect, read and write calls
 * against one GATT service. Each overridden callback does nothing but pack its arguments into a
 * Notify, stamped with the current epoch, and queue it. dispatch runs on the caller's thread and
 * polls that queue until a deadline. It hands each current-epoch entry to the matching notify
 * method and stops when one returns the wanted result. A connect walks scan, connectGatt, service
 * discovery and MTU request, each step started by the handler of the previous callback. read and
 * write move payloads through the shared _exchange array, reconnecting first when _server is null.
 */
package com.elretec.manager.transports;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Wireless extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback
{
    // Transport
    class Notify
    {
        /**
         * Type codes read by dispatch's switch, one for each overridden callback.
         */
        static final int LeScan = 1;
        static final int ConnectionStateChange = 2;
        static final int ServicesDiscovered = 3;
        static final int MtuChanged = 4;
        static final int CharacteristicChanged = 5;
        static final int CharacteristicWrite = 6;

        /**
         * Value of _epoch when the entry was queued; dispatch discards the entry if _epoch has
         * moved on since.
         */
        public int epoch;
        public int type;
        /**
         * Callback arguments stored by position, so their meaning depends on type: for MtuChanged
         * argI0 is the mtu and argI1 the status, for LeScan argI0 is the rssi and argO1 the scan
         * record.
         */
        public Object argO0;
        public Object argO1;
        public Object argO2;
        public int argI0;
        public int argI1;
    }

    /**
     * Results returned by the notify methods; dispatch keeps looping until the one it waits for
     * comes back, and NotifyResultNone means keep waiting.
     */
    static final int NotifyResultNone = 0;
    static final int NotifyResultConnectComplete = 1;
    static final int NotifyResultReadComplete = 2;
    static final int NotifyResultWriteComplete = 3;

    /**
     * Byte count of the device UID taken from the scan record and stored in the bonding file.
     */
    static final int DeviceUIDLength = 6;
    static final String DeviceName = "XIM APEX";

    /**
     * The service must expose both characteristics: outgoing data is written to WriteAttributeUUID
     * and incoming data arrives as notifications on ReadAttributeUUID.
     */
    static final UUID ServiceUUID = UUID.fromString("CA8D0000-77E9-4801-9D10-24A37A90B12C");
    static final UUID WriteAttributeUUID = UUID.fromString("CA8D0001-77E9-4801-9D10-24A37A90B12C");
    static final UUID ReadAttributeUUID = UUID.fromString("CA8D0002-77E9-4801-9D10-24A37A90B12C");

    /**
     * Caller-supplied buffer: read copies the payload into it from index 0, and write sends its
     * first size bytes.
     */
    byte[] _exchange;
    String _lastError;
    int _osVersion;
    String _name;
    /**
     * Id of the constructing thread; logStatus prefixes the thread id only on messages logged from
     * other threads.
     */
    long _mainThreadID;

    /**
     * UID of the remembered device loaded by resolveBondedDevice, or null when the file could not
     * be read.
     */
    byte[] _bonded;
    int _connectionAttempts;

    Activity _activity;
    BluetoothAdapter _adapter;
    /**
     * _server is set only once the service is verified, and isConnected tests it; _client is
     * whatever connectGatt returned for the latest scan match.
     */
    BluetoothGatt _server;
    BluetoothGatt _client;

    /**
     * Collects notification chunks until the two-byte length prefix is satisfied.
     */
    ByteArrayOutputStream _readBuffer = new ByteArrayOutputStream();

    /**
     * When the queue holds Capacity entries, new notifications are dropped rather than blocking
     * the Bluetooth callback thread.
     */
    static final int Capacity = 1024;
    ArrayBlockingQueue<Notify> _notifications = new ArrayBlockingQueue<Notify>(Capacity);
    /**
     * Starts at 1 and is incremented on scan match, on each connect attempt and on disconnect, so
     * anything queued before those points is ignored.
     */
    AtomicInteger _epoch = new AtomicInteger(1);


    // Interface
    public Wireless(Object activity, byte[] buffer, int osVersion)
    {
        logStatus("Wireless Transport [A" + osVersion + "]");

        _activity = (Activity)activity;    // Need a reference to activity
        _exchange = buffer;
        _lastError = "";
        _osVersion = osVersion;
        _name = "";

        // Looper.prepare throws if this thread already has a Looper, so the object must be built
        // on a thread without one; that thread then counts as the main thread for logging.
        Looper.prepare();
        _mainThreadID = Thread.currentThread().getId();

    }

    /**
     * Filters on advertised name, then on parseScanRecord. Always returns NotifyResultNone,
     * because connect completion is reported later by notifyMtuChanged. connectGatt is called with
     * autoConnect false.
     */
    public int notifyLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if(!DeviceName.equals(device.getName()))
            return NotifyResultNone;

        if(!parseScanRecord(scanRecord))
            return NotifyResultNone;

        // Good to connect! Stop scan, and make the advertisements already queued stale.
        _adapter.stopLeScan(this);
        _epoch.incrementAndGet();

        logStatus("Try Connect");

        // Connect device!
        _client = device.connectGatt(_activity, false, this);

        return NotifyResultNone;
    }

    /**
     * A connection reported with a failing status starts nothing, so the attempt waits until
     * dispatch times out. A disconnect nulls _server and bumps the epoch, so later queued events
     * for this link are dropped.
     */
    public int notifyConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        // status is success or failure
        // newState is connected or disconnected
        logStatus("Connection State Change (Status: " + status + ") (State: " + newState + ")");
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS){
                logStatus("Connected Notification");
                logStatus("Start Service Discovery");

                // Discover services
                gatt.discoverServices();

            }
        }else if (newState == BluetoothProfile.STATE_DISCONNECTED){
            logStatus("Disconnection Notification");
            disconnect();
        }

        return NotifyResultNone;
    }

    /**
     * If the service or either characteristic is missing, nothing is started and _server stays
     * null, so the connect attempt ends by timeout. Otherwise it enables read notifications, sets
     * write without response and asks for a 512-byte MTU.
     */
    public int notifyServicesDiscovered(BluetoothGatt gatt, int status)
    {
        logStatus("Services Discovery Complete (Services: " + gatt.getServices().size() + ") (Status: " + status + ")");
        if (status != BluetoothGatt.GATT_SUCCESS)
            return NotifyResultNone;

        // Condition: Connected to correct service & correct attributes found
        BluetoothGattService service = gatt.getService(ServiceUUID);
        if (service != null){
            BluetoothGattCharacteristic readAttribute = service.getCharacteristic(ReadAttributeUUID);
            BluetoothGattCharacteristic writeAttribute = service.getCharacteristic(WriteAttributeUUID);
            if (readAttribute != null && writeAttribute != null ){
                // Connected to correct service
                _server = gatt;

                // Set notifications for read attribute
                gatt.setCharacteristicNotification(readAttribute, true);

                // Write Type
                writeAttribute.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                logStatus("Service Verified");
                logStatus("Request MTU");

                // Set higher MTU
                gatt.requestMtu(512);

                // Connection Proceeds - See notifyMtuChanged
            }
        }

        return NotifyResultNone;
    }

    /**
     * Connect finishes only on a successful MTU change; a failing status leaves dispatch waiting
     * until its deadline.
     */
    public int notifyMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
        logStatus("MTU Request Complete (MTU: " + mtu + ") (Status: " + status + ")");
        if (status == BluetoothGatt.GATT_SUCCESS) {

            logStatus("Connection Complete");

            return NotifyResultConnectComplete;
        }

        return NotifyResultNone;
    }

    /**
     * Appends each chunk of the read characteristic and reports completion once the buffer holds
     * exactly the prefixed length. A frame announcing length 0 never completes, since size must
     * exceed 2, and neither does a buffer holding more bytes than announced.
     */
    public int notifyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data)
    {
        if (characteristic.getUuid().compareTo(ReadAttributeUUID) == 0) {

            // post to ByteBuffer
            _readBuffer.write(data, 0, data.length);

            int size = _readBuffer.size();
            if (size > 2) {

                byte[] buffer = _readBuffer.toByteArray();

                // First two bytes hold the little-endian payload length
                int packetsize = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8);
                // Example: chunks 05 00 A1 A2 then B1 B2 B3 give size 7 and packetsize 5, and 7 -
                // 2 == 5 completes the read.
                if (size - 2 == packetsize){
                    return NotifyResultReadComplete;
                }
            }
        }
        return NotifyResultNone;
    }

    /**
     * A write completes only on success status for the write characteristic; other writes keep
     * dispatch waiting.
     */
    public int notifyCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if(status == BluetoothGatt.GATT_SUCCESS &&
            characteristic.getUuid().compareTo(WriteAttributeUUID) == 0) {

            return NotifyResultWriteComplete;
        }

        return NotifyResultNone;
    }

    /**
     * Defaults to three attempts of 10 seconds each.
     */
    boolean connect()
    {
        return connect(10000, 3);
    }

    /**
     * Returns on the first successful attempt. Each failed attempt has already run disconnect in
     * attemptConnect's finally, so the next one starts with no adapter, client or server.
     */
    boolean connect(int timeout, int attempts)
    {
        _connectionAttempts = 0;
        while (_connectionAttempts < attempts) {

            if(attemptConnect(timeout))
                return true;

            logStatus("Retrying connection");
            _connectionAttempts++;
        }

        logStatus("Connection reattempts failed");
        return false;
    }

    /**
     * Any exception, including Settings.Secure.getInt finding no location setting, ends in the
     * catch and returns false. The finally block then tears the link down on every path that did
     * not reach connected = true.
     */
    boolean attemptConnect(int timeout)
    {
        boolean connected = false;
        try {
            logStatus("Attempting Connect ...");

            // Invalidate old epoch stale notifications
            _epoch.incrementAndGet();

            // Need Location Services queried and on if running on OS version 11 or lower
            if(_osVersion <= 11)
            {
                int status = Settings.Secure.getInt(_activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (status == Settings.Secure.LOCATION_MODE_OFF) {
                    logError("Your Location Services are currently off but must be turned on for Manager to be able to find XIM APEX (a Bluetooth LE device).\n\nThis is a requirement of Android and Manager never reads or uses your location.\n\nYou can turn your Location back off after you connect.");
                    return false;
                }
            }

            // Get bluetooth adapter to scan
            _adapter = BluetoothAdapter.getDefaultAdapter();

            // Without an adapter, or with Bluetooth switched off, the attempt ends before any scan
            // starts.
            if(_adapter == null){
                // No Bluetooth adapter to connect
                logError("Bluetooth adapter could not be found");
                return false;// Problem
            }

            logStatus("Bluetooth Adapter: " + _adapter.getName());

            // Bluetooth Adapter Found
            if(_adapter != null && !_adapter.isEnabled())
            {
                logError("Bluetooth adapter is not turned on");
                return false;
            }

            // Connect task requires discovery
            resolveBondedDevice();

            // Start scanning
            logStatus("Start Scan");
            // Scan results reach notifyLeScan only via dispatch on this thread, not on the
            // callback thread.
            _adapter.startLeScan(this);

            // Now dispatch events until failure or connected
            if (!dispatch(timeout, NotifyResultConnectComplete)) {
                // This message covers every failure before MTU completion, such as a failed
                // discovery or MTU request, not only an unseen device.
                logError("Connect failure (XIM APEX not found)");
                return false;
            }

            // Connected?
            if (_server == null){
                logError("Connect failure (Invalid service)");
                return false;
            }

            // Connection complete!
            _name = "XIM5 WIRELESS: Server=" + _server.getDevice().getAddress();
            logStatus("Connection Complete");


            // Set last so the finally block keeps the link open only after full success.
            connected = true;
            return true;

        } catch(Exception e) {
            logError("Connect failure (" + e.getMessage() + ")");
            return false;
        }
        finally {
            // Failure? _server is set before the MTU answer, so it does not tell.
            if(!connected) {
                disconnect();
            }
        }
    }

    /**
     * True from service verification onward, even before the MTU answer, until disconnect runs.
     */
    boolean isConnected()
    {
        return (_server != null);
    }

    /**
     * Stops the scan, then closes server and client; any exception is swallowed so the fields
     * below are always reset. The epoch bump makes callbacks still in flight for the closed link
     * stale.
     */
    void disconnect()
    {
        logStatus("Disconnect");

        try
        {
            if(_adapter != null)
                _adapter.stopLeScan(this);

            if(_server != null){
                _server.disconnect();
                _server.close();
            }

            // A client whose service was never verified is not _server, but is closed as well
            if(_client != null && _client != _server){
                _client.disconnect();
                _client.close();
            }
        } catch(Exception e) {
            // eat
        }

        _server = null;
        _client = null;
        _adapter = null;
        _readBuffer.reset();
        _epoch.incrementAndGet();
    }

    /**
     * Returns the payload length copied into _exchange, or 0 on any failure, so an empty payload
     * cannot be told apart from an error. A missing connection gets one 5-second connect attempt
     * first.
     */
    int read()
    {
        try
        {
            if(!isConnected())
            {
                logStatus("Attempting to restore connection (on read) ...");
                if(!connect(5000, 1)) {
                    logError("Read failure (no connection available)");
                    return 0;
                }
            }

            // Dispatch Notifications in Loop
            _readBuffer.reset();
            // Notifications handled here can include a disconnect, which ends the link even though
            // the read then times out.
            if (!dispatch(1500, NotifyResultReadComplete)) {
                logError("Read failure (timeout)");
                return 0;
            }

            // Copy ByteBuffer to exchange buffer
            byte[] bytes = _readBuffer.toByteArray();

            // Example: received bytes 05 00 plus five payload bytes give length 7, so 5 bytes are
            // copied from index 2.
            int size = bytes.length - 2;
            System.arraycopy(bytes, 2, _exchange, 0, size);

            return size;
        }
        catch(Exception e)
        {
            logError("Read failure (" + e.getMessage() + ")");
            return 0;
        }
    }

    /**
     * Sends the first size bytes of _exchange as one characteristic value, then waits up to one
     * second for the write callback; returns false on any failed step.
     */
    boolean write(int size)
    {
        try {

            if(!isConnected())
            {
                logStatus("Attempting to restore connection (on write) ...");
                if(!connect(5000, 1)) {
                    logError("Write failure (no connection available)");
                    return false;
                }
            }

            BluetoothGattService service = _server.getService(ServiceUUID);
            if (service == null) {
                logError("Write failure (service unavailable)");
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(WriteAttributeUUID);
            if (characteristic == null) {
                logError("Write failure (write characteristic unavailable)");
                return false;
            }

            byte[] data = new byte[size];
            System.arraycopy(_exchange, 0, data, 0, size);

            if (!characteristic.setValue(data)) {
                logError("Write failure (write characteristic value set error)");
                return false;
            }

            if (!_server.writeCharacteristic(characteristic)) {
                logError("Write failure (write characterictic failure)");
                return false;
            }

            if (!dispatch(1000, NotifyResultWriteComplete)) {
                logError("Write failure (timeout)");
                return false;
            }

            return true;
        }
        catch(Exception e)
        {
            logError("Write failure (" + e.getMessage() + ")");
            return false;
        }
    }

    // Internal
    void resolveBondedDevice()
    {
        FileInputStream file = null;
        try {
            file = _activity.openFileInput("WirelessBTA"); // BTA = Bluetooth Address
            _bonded = new byte[DeviceUIDLength];
            file.read(_bonded);
            file.close();
        } catch (IOException e) {
            _bonded = null;
        }

        logStatus("Prior Bonded Device: " + (_bonded != null ? dumpArray(_bonded) : "none"));
    }

    /**
     * Needs at least 42 bytes: bytes 36 to 41 are the UID and byte 35 is the accept flag.
     * Arrays.equals returns false when _bonded is null. A newly accepted UID replaces the stored
     * one. A failed file write rejects the device.
     */
    boolean parseScanRecord(byte[] scanRecord)
    {
        if(scanRecord.length < 42)
            return false;

        // UID starts at 36 ... goes to 41
        byte[] uid = Arrays.copyOfRange(scanRecord, 36, 42);

        // Perfect match?
        if(Arrays.equals(_bonded, uid)) {
            logStatus("Found bonded device");
            return true;
        }

        // Accept pairing?
        boolean accept = (scanRecord[35] != 0x00);
        if(accept)
        {
            logStatus("Device requesting new bonding: " + dumpArray(uid));

            FileOutputStream file = null;
            try {
                file = _activity.openFileOutput("WirelessBTA", Activity.MODE_PRIVATE);
                file.write(uid);
                file.close();
                _bonded = uid;
                return true;
            } catch (IOException e) {
                // ignore new device pairing
            }
        }

        // Device not ours, not accepting anyone else
        return false;
    }

    // Helper Implementation
    String name()
    {
        return _name;
    }

    String getLastError()
    {
        return _lastError;
    }

    /**
     * Example: a message logged from thread 7 is written as "[007] " followed by the text.
     */
    void logStatus(String message)
    {
        StringBuilder builder = new StringBuilder();
        long threadID = Thread.currentThread().getId();
        if(threadID != _mainThreadID)
        {
            builder.append(String.format("[%03d] ", threadID));
        }
        builder.append(message);
        Log.d("XIMBT", builder.toString());
    }

    /**
     * Keeps only the latest error for getLastError; each later error overwrites it.
     */
    void logError(String message)
    {
        _lastError = message;
        Log.d("XIMBT", _lastError);
    }

    /**
     * Example output for two bytes 0A and FF with size 2: "[2]:0A FF " with a trailing space.
     */
    String dumpArray(byte[] buffer, int size)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(size);
        builder.append("]:");
        for(int i=0; i < size; i++)
        {
            builder.append(String.format("%02X ", buffer[i]));
        }
        return builder.toString();
    }

    String dumpArray(byte[] buffer)
    {
        return dumpArray(buffer, buffer.length);
    }

    // Transport Implementation
    boolean dispatch(int timeout, int notification)
    {
        long stoptime = System.currentTimeMillis() + timeout;
        int lastNotification = NotifyResultNone;
        while (lastNotification != notification)
        {
            long remaining = Math.max(stoptime - System.currentTimeMillis(), 0L);
            Notify msg = null;
            try {
                // Block for next ready message
                msg = _notifications.poll(remaining, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // eat
            }

            if(msg == null) // Timeout here is normal
                return false;

            // Swallow all stale messages
            // Stale messages are skipped but still use up time from the same deadline.
            if(msg.epoch != _epoch.intValue())
            {
                logStatus("Discarding stale notification: " + msg.type);
                continue;
            }

            // A type not listed leaves lastNotification unchanged, and the loop keeps waiting.
            switch (msg.type) {
                case Notify.LeScan:
                    lastNotification = notifyLeScan((BluetoothDevice)msg.argO0, msg.argI0, (byte[])msg.argO1);
                    break;
                case Notify.ConnectionStateChange:
                    lastNotification = notifyConnectionStateChange((BluetoothGatt)msg.argO0, msg.argI0, msg.argI1);
                    break;
                case Notify.ServicesDiscovered:
                    lastNotification = notifyServicesDiscovered((BluetoothGatt)msg.argO0, msg.argI0);
                    break;
                case Notify.MtuChanged:
                    lastNotification = notifyMtuChanged((BluetoothGatt)msg.argO0, msg.argI0, msg.argI1);
                    break;
                case Notify.CharacteristicChanged:
                    lastNotification = notifyCharacteristicChanged((BluetoothGatt)msg.argO0, (BluetoothGattCharacteristic) msg.argO1, (byte[])msg.argO2);
                    break;
                case Notify.CharacteristicWrite:
                    lastNotification = notifyCharacteristicWrite((BluetoothGatt)msg.argO0, (BluetoothGattCharacteristic)msg.argO1, msg.argI0);
                    break;
            }
        }

        // Success!
        return true;
    }

    /**
     * The overrides below run on the Bluetooth callback thread and only enqueue; the real handling
     * happens later in dispatch.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        queueNotification(Notify.LeScan, device, scanRecord, null, rssi, 0);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        queueNotification(Notify.ConnectionStateChange, gatt, null, null, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        queueNotification(Notify.ServicesDiscovered, gatt, null, null, status, 0);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
        queueNotification(Notify.MtuChanged, gatt, null, null, mtu, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Captures the characteristic value at callback time as argO2, which
        // notifyCharacteristicChanged appends to the read buffer.
        queueNotification(Notify.CharacteristicChanged, gatt, characteristic, characteristic.getValue(), 0, 0);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        queueNotification(Notify.CharacteristicWrite, gatt, characteristic, null, status, 0);
    }

    /**
     * Stamps the entry with the epoch current at callback time. When the queue is full the
     * notification is lost, and the error text is overwritten for getLastError.
     */
    boolean queueNotification(int type, Object argO0, Object argO1, Object argO2, int argI0, int argI1)
    {
        Notify data = new Notify();
        data.epoch = _epoch.intValue();
        data.type = type;
        data.argO0 = argO0;
        data.argO1 = argO1;
        data.argO2 = argO2;
        data.argI0 = argI0;
        data.argI1 = argI1;

        if(_notifications.size() == Capacity) {
            logError("Bluetooth notification queue full");
            return false;
        }

        _notifications.add(data);
        return true;
    }
}
