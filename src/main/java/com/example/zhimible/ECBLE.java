/*
 * Keeps all BLE state in static fields: one adapter, the last started connection, a map of
 * successfully connected gatts by address, and one listener per kind of event, which each setter
 * replaces. bluetoothAdapterInit must find an adapter before a scan or connect. Service discovery,
 * reads, notifications and write outcomes all arrive on the one shared gattCallback, so every
 * device's events reach the same listeners, with the address given where the listener takes one.
 * Characteristics are listed at once from services already discovered. Write failures that happen
 * before a write starts go through writeListener, just as finished writes do.
 */
package com.example.zhimible;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙 BLE 主机端的一层薄封装：扫描、连接、服务与特征值、读写和通知
 */
public class ECBLE {
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); writing it is what
     * makes the device send notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface ScanListener {
        void onDevice(String name, int rssi, String address);
    }

    /**
     * errCode is 0 on success and the GATT status otherwise.
     */
    public interface ConnectListener {
        void onResult(boolean result, int errCode);
    }

    public interface ConnectionStateListener {
        void onChange(String msg);
    }

    public interface ServicesListener {
        void onServices(List<String> servicesUuids);
    }

    public interface ValueListener {
        void onValue(String hex, String string, String address);
    }

    public interface WriteListener {
        void onWrite(String service, String msg, boolean ok);
    }

    /**
     * Null when there is no BluetoothManager; it is kept even when Bluetooth is off, and then
     * nothing scans.
     */
    static BluetoothAdapter bluetoothAdapter;
    /** The current connection: the last one started. */
    public static BluetoothGatt bluetoothGatt;
    /** Open connections by device address. */
    public static Map<String, BluetoothGatt> bluetoothGattDic = new ConcurrentHashMap<>();

    /**
     * Only one listener of each kind exists; setting a new one silently replaces the old.
     */
    private static ScanListener scanListener;
    private static ConnectListener connectListener;
    private static ConnectionStateListener connectionStateListener;
    private static ServicesListener servicesListener;
    private static ValueListener valueListener;
    private static WriteListener writeListener;

    /**
     * A single callback instance is needed because stopScan stops only the scan started with that
     * same callback.
     */
    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            if (scanListener != null) {
                // A device without a name is reported with "", never null.
                scanListener.onDevice(name == null ? "" : name, result.getRssi(), device.getAddress());
            }
        }
    };

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (connectionStateListener != null) {
                // Any state other than STATE_CONNECTED is reported as disconnected, e.g.
                // "CC:00:00:00:00:01 disconnected, status 8".
                connectionStateListener.onChange(address + (newState == BluetoothProfile.STATE_CONNECTED ? " connected" : " disconnected") + ", status " + status);
            }
            // Both conditions are needed: status 133 with a disconnected state, or a connected
            // state with a nonzero status, removes the address and reports false with that status.
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                bluetoothGattDic.put(address, gatt);
            } else {
                bluetoothGattDic.remove(address);
            }
            if (connectListener != null) {
                connectListener.onResult(connected, connected ? 0 : status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status isn't checked; the listener gets whatever services the gatt holds, in its
            // order.
            List<String> uuids = new ArrayList<>();
            for (BluetoothGattService service : gatt.getServices()) {
                uuids.add(service.getUuid().toString());
            }
            if (servicesListener != null) {
                servicesListener.onServices(uuids);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful read goes down the notification path, so read values reach
            // valueListener; failed reads report nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (valueListener != null && value != null) {
                // The same bytes go out as uppercase hex and UTF-8 text: 0x68 0x69 gives "6869"
                // and "hi".
                valueListener.onValue(toHex(value), new String(value, StandardCharsets.UTF_8), gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            // The outcome names only the service UUID, not the characteristic or the device.
            writeResult(characteristic.getService().getUuid().toString(), ok ? "write success" : "write failed, status " + status, ok);
        }
    };

    public static boolean bluetoothAdapterInit(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        // False both when there is no adapter and when the adapter is off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static void startBluetoothDevicesDiscovery(ScanListener listener) {
        // The listener is stored even when the adapter is off; no scan starts then and nothing is
        // reported.
        scanListener = listener;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    public static void stopBluetoothDevicesDiscovery() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    public static void easyConnect(Context context, String address, ConnectListener listener) {
        connectListener = listener;
        // Needs an adapter from bluetoothAdapterInit. The new gatt becomes current at once, but it
        // enters the map only when the state callback reports success.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public static void onBLEConnectionStateChange(ConnectionStateListener listener) {
        connectionStateListener = listener;
    }

    public static void offBLEConnectionStateChange() {
        connectionStateListener = null;
    }

    /**
     * Closes only the current connection; the others stay open and in the map.
     */
    public static void closeBLEConnection() {
        if (bluetoothGatt != null) {
            close(bluetoothGatt);
            bluetoothGatt = null;
        }
    }

    /**
     * Only addresses in the map, that is, successfully connected ones, can be closed this way; the
     * current pointer is cleared when it is the same gatt.
     */
    public static void closeBLEConnectionName(String address) {
        BluetoothGatt gatt = bluetoothGattDic.get(address);
        if (gatt != null) {
            close(gatt);
            if (gatt == bluetoothGatt) {
                bluetoothGatt = null;
            }
        }
    }

    private static void close(BluetoothGatt gatt) {
        // The entry is removed directly rather than left for a state callback to remove.
        bluetoothGattDic.remove(gatt.getDevice().getAddress());
        gatt.disconnect();
        gatt.close();
    }

    /**
     * The service list arrives later in onServicesDiscovered; with no current connection, the
     * listener is stored and nothing is reported.
     */
    public static void getBLEDeviceServices(ServicesListener listener) {
        servicesListener = listener;
        if (bluetoothGatt != null) {
            bluetoothGatt.discoverServices();
        }
    }

    /**
     * Returns an empty list when there is no connection, the service is unknown or the id isn't a
     * UUID; UUID parsing makes "0000FFF0-..." and "0000fff0-..." the same.
     */
    public static List<String> getBLEDeviceCharacteristics(String serviceId) {
        List<String> uuids = new ArrayList<>();
        BluetoothGattService service = getService(bluetoothGatt, serviceId);
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                uuids.add(characteristic.getUuid().toString());
            }
        }
        return uuids;
    }

    public static boolean readCharacteristic(String serviceId, String characteristicId) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(bluetoothGatt, serviceId, characteristicId);
        // True only means the read started; the value arrives later through onCharacteristicRead.
        return characteristic != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    public static boolean notifyBLECharacteristicValueChange(String serviceId, String characteristicId) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(bluetoothGatt, serviceId, characteristicId);
        // Enabling it locally only routes incoming values to the callback; the descriptor write
        // below is what asks the device to send them.
        if (characteristic == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        // Indication is chosen only when the characteristic can indicate but not notify; with both
        // NOTIFY and INDICATE it uses notification.
        boolean indicateOnly = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        descriptor.setValue(indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    public static void onBLECharacteristicValueChange(ValueListener listener) {
        valueListener = listener;
    }

    public static void getBLEWriteCallback(WriteListener listener) {
        writeListener = listener;
    }

    public static void writeBLECharacteristicValueType(String serviceId, String characteristicId, String data, boolean isHex, int type) {
        write(bluetoothGatt, serviceId, characteristicId, data, isHex, type);
    }

    /**
     * An address that isn't connected is missing from the map, so the write reports "no
     * connection".
     */
    public static void writeBLECharacteristicValueType(String serviceId, String characteristicId, String data, boolean isHex, int type, String address) {
        write(bluetoothGattDic.get(address), serviceId, characteristicId, data, isHex, type);
    }

    /**
     * Failures before the write starts are reported at once with a message; a started write is
     * reported later by onCharacteristicWrite.
     */
    private static void write(BluetoothGatt gatt, String serviceId, String characteristicId, String data, boolean isHex, int type) {
        if (gatt == null) {
            writeResult(serviceId, "no connection", false);
            return;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceId, characteristicId);
        if (characteristic == null) {
            writeResult(serviceId, "unknown service or characteristic", false);
            return;
        }
        // With isHex, "a1B2" gives {0xA1, 0xB2}; otherwise "hi" gives its UTF-8 bytes 0x68 0x69;
        // an empty hex string gives an empty write.
        byte[] value = isHex ? fromHex(data) : data.getBytes(StandardCharsets.UTF_8);
        if (value == null) {
            writeResult(serviceId, "not hex: " + data, false);
            return;
        }
        // The write type is set on every write, since the characteristic object keeps the last
        // one.
        characteristic.setWriteType(type);
        characteristic.setValue(value);
        // When the stack refuses to start the write it is reported here, because no
        // onCharacteristicWrite will follow.
        if (!gatt.writeCharacteristic(characteristic)) {
            writeResult(serviceId, "write not started", false);
        }
    }

    private static void writeResult(String service, String msg, boolean ok) {
        if (writeListener != null) {
            writeListener.onWrite(service, msg, ok);
        }
    }

    public static void setMtu(int mtu) {
        if (bluetoothGatt != null) {
            // Only the current connection is asked, and the resulting MTU isn't reported to any
            // listener.
            bluetoothGatt.requestMtu(mtu);
        }
    }

    /** The service on that connection, or null when there is none or the id isn't a UUID. */
    private static BluetoothGattService getService(BluetoothGatt gatt, String serviceId) {
        try {
            return gatt == null ? null : gatt.getService(UUID.fromString(serviceId));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String serviceId, String characteristicId) {
        BluetoothGattService service = getService(gatt, serviceId);
        try {
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicId));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0..255, so (byte) 0xA1, which is -95,
            // prints as "A1".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** The bytes of hex text, or null when it isn't hex. */
    private static byte[] fromHex(String hex) {
        // Odd lengths are refused, e.g. "A1B"; a non-hex character such as in "ZZ" makes
        // Character.digit return -1 and is refused below.
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // For "a1", this is 10 * 16 + 1 = 161, stored as the byte 0xA1.
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }
}
