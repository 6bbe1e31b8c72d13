package com.example.zhimible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sim.SimulatedPeripheral.NOTIFY;
import static sim.SimulatedPeripheral.SERVICE;
import static sim.SimulatedPeripheral.WRITE;
import static sim.SimulatedPeripheral.waitMs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.SimulatedPeripheral;

/** The Bluetooth calls, as a page makes them, against the simulated peripheral. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String A = "CC:00:00:00:00:01";
    private static final String B = "CC:00:00:00:00:02";

    private Page page;
    private ZhimiBLEModule module;
    private SimulatedPeripheral peripheral;

    @Before
    public void openAdapter() throws Exception {
        page = new Page();
        module = page.module;
        peripheral = new SimulatedPeripheral();
        peripheral.device(A, "Echo-1", -40);
        page.allowLocation(true);
        page.allowAllFilesAccess(true);
        module.setBLECallback(page);
        module.openBluetoothAdapter();
        assertEquals(List.of(true), page.events("onBLEStatus"));
    }

    private void connectAndDiscover(String address) {
        module.connect(address);
        waitMs(20);
        module.discoverServices();
        waitMs(20);
        module.discoverCharacteristics(SERVICE);
    }

    @Test
    public void setBLECallbackSendsTheListenersEventsToTheNewCallback() throws Exception {
        Page other = new Page();
        module.setBLECallback(other);
        connectAndDiscover(A);
        module.writeValue(WRITE, true, "01", BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        waitMs(20);
        assertEquals(List.of(A + " connected, status 0"), other.events("onBLEConnectionStateChange"));
        assertEquals(List.of(Map.of("UUID", SERVICE, "success", "write success")), other.events("didWriteValue"));
        assertEquals(List.of(Map.of("hex", "01", "string", "\u0001", "address", A)), other.events("didUpdateValue"));
        assertTrue(page.events("didWriteValue").isEmpty());
    }

    @Test
    public void scanReportsEachDeviceUntilStopped() {
        module.startBluetoothDevicesDiscovery();
        waitMs(150);
        List<Object> found = page.events("onDeviceFounded");
        assertEquals(Map.of("name", "Echo-1", "rssi", -40, "adress", A), found.get(0));
        module.stopBluetoothDevicesDiscovery();
        int before = page.events("onDeviceFounded").size();
        waitMs(250);
        assertEquals(before, page.events("onDeviceFounded").size());
    }

    @Test
    public void connectReportsSuccessAndTheStateChange() {
        module.connect(A);
        waitMs(20);
        assertEquals(List.of(""), page.events("onConnectSuccess"));
        assertEquals(List.of(A + " connected, status 0"), page.events("onBLEConnectionStateChange"));
        assertEquals(Map.of(A, peripheral.gatt(A)), ECBLE.bluetoothGattDic);
    }

    @Test
    public void status133ReportsAnErrorAndRetriesAfterASecondAndAHalf() {
        peripheral.device(A, "Echo-1", -40, 133);
        module.connect(A);
        waitMs(20);
        assertEquals(List.of(133), page.events("onConnectError"));
        BluetoothGatt refused = peripheral.gatt(A);
        assertTrue(shadowOf(refused).isClosed());
        peripheral.device(A, "Echo-1", -40);
        waitMs(1000);
        assertTrue(page.events("onConnectSuccess").isEmpty());
        waitMs(800);
        assertEquals(List.of(""), page.events("onConnectSuccess"));
        assertTrue(peripheral.gatt(A) != refused);
    }

    @Test
    public void disconnectStopsThe133Retry() {
        peripheral.device(A, "Echo-1", -40, 133);
        module.connect(A);
        waitMs(20);
        module.disconnect();
        waitMs(1700);
        assertEquals(List.of(133), page.events("onConnectError"));
    }

    @Test
    public void otherFailureReportsConnectFailedWithoutRetry() {
        peripheral.device(A, "Echo-1", -40, 8);
        module.connect(A);
        waitMs(1700);
        assertEquals(List.of(8), page.events("onConnectFailed"));
        assertTrue(page.events("onConnectError").isEmpty());
        assertEquals(1, shadowOf(peripheral.gatt(A).getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void aDropReportsDisconnect() {
        module.connect(A);
        waitMs(20);
        peripheral.drop(A);
        waitMs(20);
        assertEquals(List.of(0), page.events("onDisconnect"));
        assertTrue(ECBLE.bluetoothGattDic.isEmpty());
        assertNull(ECBLE.bluetoothGatt);
    }

    @Test
    public void disconnectClosesTheConnection() {
        connectAndDiscover(A);
        module.disconnect();
        assertTrue(shadowOf(peripheral.gatt(A)).isClosed());
        assertTrue(ECBLE.bluetoothGattDic.isEmpty());
        module.writeValue(WRITE, true, "01", BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        assertEquals(List.of(Map.of("UUID", SERVICE, "error", "no connection")), page.events("didWriteValue"));
        module.connect(A);
        waitMs(20);
        assertEquals(2, page.events("onBLEConnectionStateChange").size());
    }

    @Test
    public void discoverServicesListsTheDevicesServices() {
        connectAndDiscover(A);
        assertEquals(List.of(Map.of("services", List.of(SERVICE))), page.events("didDiscoverServices"));
    }

    @Test
    public void discoverCharacteristicsOfAKnownAndAnUnknownService() {
        connectAndDiscover(A);
        module.discoverCharacteristics(SERVICE.toUpperCase());
        module.discoverCharacteristics("0000abcd-0000-1000-8000-00805f9b34fb");
        Map<String, List<String>> both = Map.of("characteristics", List.of(NOTIFY, WRITE));
        assertEquals(List.of(both, both, Map.of("characteristics", List.of())),
                page.events("didDiscoverCharacteristicsForService"));
    }

    @Test
    public void readStartsAndTheValueArrivesLikeANotification() {
        connectAndDiscover(A);
        module.readValueForCharacteristic(WRITE);
        module.readValueForCharacteristic(NOTIFY);
        waitMs(20);
        assertEquals(List.of(Map.of("value", "success"), Map.of("error", "false"), Map.of("hex", "4563686F2D31", "string", "Echo-1", "address", A)),
                page.events("didUpdateValue"));
    }

    @Test
    public void setNotifyEnablesNotificationsOnTheDevice() {
        connectAndDiscover(A);
        module.setNotifyValueforCharacteristic(NOTIFY);
        assertEquals(List.of(Map.of("value", "success")), page.events("didUpdateNotificationStateForCharacteristic"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(peripheral.gatt(A)).getLatestWrittenBytes());
    }

    @Test
    public void writeHexAndTextWithTheirTypeAndReceiveTheEcho() {
        connectAndDiscover(A);
        module.writeValue(WRITE.toUpperCase(), true, "a1B2", BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        BluetoothGattCharacteristic written = peripheral.gatt(A).getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(WRITE));
        byte[] bytes = {(byte) 0xA1, (byte) 0xB2};
        assertArrayEquals(bytes, shadowOf(peripheral.gatt(A)).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, written.getWriteType());
        waitMs(20);
        module.writeValue(WRITE, false, "hi", BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        waitMs(20);
        assertEquals(List.of(Map.of("hex", "A1B2", "string", new String(bytes, StandardCharsets.UTF_8), "address", A),
                Map.of("hex", "6869", "string", "hi", "address", A)), page.events("didUpdateValue"));
        assertEquals(2, page.events("didWriteValue").size());
    }

    @Test
    public void writesThatCannotStartReportAnError() {
        connectAndDiscover(A);
        module.writeValue(WRITE, true, "A1B", 2);
        module.writeValue(WRITE, true, "ZZ", 2);
        module.writeValue("0000abcd-0000-1000-8000-00805f9b34fb", false, "hi", 2);
        assertEquals(List.of(Map.of("UUID", SERVICE, "error", "not hex: A1B"), Map.of("UUID", SERVICE, "error", "not hex: ZZ"),
                Map.of("UUID", SERVICE, "error", "unknown service or characteristic")), page.events("didWriteValue"));
        assertNull(shadowOf(peripheral.gatt(A)).getLatestWrittenBytes());
    }

    @Test
    public void mode1SendsWhatAccumulatedEachPeriod() {
        connectAndDiscover(A);
        module.writeValue(WRITE, true, "01", 2);
        waitMs(20);
        module.setReceiveTime(1, 300);
        module.writeValue(WRITE, false, "a", 2);
        module.writeValue(WRITE, false, "b", 2);
        waitMs(20);
        assertEquals(1, page.events("startUpdateValue").size());
        assertEquals(1, page.events("didUpdateValue").size());
        waitMs(400);
        assertEquals(Map.of("hex", "6162", "string", "ab"), page.events("didUpdateValue").get(1));
        assertEquals(2, page.events("didUpdateValue").size());
    }

    @Test
    public void mode1LosesNoPacketThatArrivesWhileABatchIsSent() {
        connectAndDiscover(A);
        module.setReceiveTime(1, 1);
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            module.writeValue(WRITE, false, i + ",", 2);
            sent.append(i).append(',');
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitMs(50);
        StringBuilder received = new StringBuilder();
        for (Object batch : page.events("didUpdateValue")) {
            received.append(((Map<?, ?>) batch).get("string"));
        }
        assertEquals(sent.toString(), received.toString());
    }

    @Test
    public void mode2SendsAfterSilenceAndResetStopsABatch() {
        connectAndDiscover(A);
        module.setReceiveTime(2, 150);
        module.writeValue(WRITE, false, "a", 2);
        waitMs(50);
        module.writeValue(WRITE, false, "b", 2);
        waitMs(100);
        assertTrue(page.events("didUpdateValue").isEmpty());
        waitMs(300);
        assertEquals(List.of(Map.of("hex", "6162", "string", "ab")), page.events("didUpdateValue"));
        module.writeValue(WRITE, false, "c", 2);
        waitMs(20);
        module.resetReceiveIntervalTime(0);
        waitMs(300);
        assertEquals(2, page.events("startUpdateValue").size());
        assertEquals(1, page.events("didUpdateValue").size());
    }

    @Test
    public void setMTURequestsThatMtu() {
        module.connect(A);
        waitMs(20);
        module.setMTU(185);
        assertEquals(Integer.valueOf(185), peripheral.mtu(A));
    }

    @Test
    public void twoConnectionsAreNotBatchedAndNamedCallsReachTheirDevice() {
        peripheral.device(B, "Echo-2", -50);
        connectAndDiscover(A);
        connectAndDiscover(B);
        module.setReceiveTime(1, 100);
        module.writeValueName(WRITE, false, "to A", 2, A);
        module.writeValue(WRITE, false, "to B", 2);
        waitMs(20);
        assertEquals(List.of(Map.of("hex", "746F2041", "string", "to A", "address", A), Map.of("hex", "746F2042", "string", "to B", "address", B)),
                page.events("didUpdateValue"));
        module.disconnectName(A);
        assertTrue(shadowOf(peripheral.gatt(A)).isClosed());
        assertEquals(Map.of(B, peripheral.gatt(B)), ECBLE.bluetoothGattDic);
        assertTrue(page.events("startUpdateValue").isEmpty());
    }
}
