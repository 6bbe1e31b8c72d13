// Stand-in for real BLE devices (a device is not rebuilt): a simulated peripheral that drives
// Robolectric's Bluetooth shadows. Each device given to it advertises while a scan runs, accepts
// connections (or refuses them with a given status), exposes one service with a notify
// characteristic and a readable write characteristic, and sends each value written back as a
// notification (an echo device). It answers on the main looper, as the real stack answers later.
package sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SimulatedPeripheral {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 100;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, ScanResult> advertisements = new HashMap<>();
    private final Map<String, Integer> refuseStatus = new HashMap<>();
    private final Map<String, Integer> mtu = new HashMap<>();

    /** Turns Bluetooth on and starts advertising the devices given. */
    public SimulatedPeripheral() {
        shadowOf(adapter).setEnabled(true);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    for (ScanResult result : advertisements.values()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                main.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        });
    }

    /** A device that accepts connections. */
    public void device(String address, String name, int rssi) {
        device(address, name, rssi, BluetoothGatt.GATT_SUCCESS);
    }

    /** A device that answers each connection with this status (0 accepts, 133 and others refuse). */
    public void device(String address, String name, int rssi, int status) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        advertisements.put(address, new ScanResult(device, null, rssi, 0));
        refuseStatus.put(address, status);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(gatt, name));
    }

    private void connect(BluetoothGatt gatt, String name) {
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        int status = refuseStatus.get(gatt.getDevice().getAddress());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(WRITE),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            write.setValue(name.getBytes(StandardCharsets.UTF_8));
            service.addCharacteristic(notify);
            service.addCharacteristic(write);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).setGattCallback(new Echo(app, notify));
        }
        main.post(() -> app.onConnectionStateChange(gatt, status,
                status == BluetoothGatt.GATT_SUCCESS ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The device drops its latest connection. */
    public void drop(String address) {
        BluetoothGatt gatt = gatt(address);
        main.post(() -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The device's latest connection. */
    public BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The MTU last requested from this device, or null. */
    public Integer mtu(String address) {
        return mtu.get(address);
    }

    /** Lets this much real time pass (for the plug-in's timers), running the main looper as it goes. */
    public static void waitMs(long ms) {
        for (long waited = 0; waited < ms; waited += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the app's callbacks on later, and answers each write with a notification of the same bytes. */
    private class Echo extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        Echo(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            main.post(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int value, int status) {
            mtu.put(gatt.getDevice().getAddress(), value);
            main.post(() -> app.onMtuChanged(gatt, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            main.post(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                notify.setValue(value);
                app.onCharacteristicChanged(gatt, notify, value);
            });
        }
    }
}
