/*
 * Bridges a uni-app page to the ECBLE Bluetooth helper through one shared manager. The page
 * registers a keep-alive callback with setDataCallback and then calls scan, connect, discovery,
 * notify, read and write methods, and results come back to the page as named events through
 * CallbackUtil. setContext must come before initBLE and connect, and discoverCharacteristics
 * stores the service that read, notify and write use. Incoming data is either sent on at once or
 * collected in shared buffers that a Timer flushes, and the value handler and the timer tasks both
 * hold the manager's lock while they use them.
 */
package com.example.zhimible;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class zhimiBLEManager {

    /**
     * Address from the most recent connect() call, kept so that the delayed retry after a code-133
     * failure can reconnect to the same device.
     */
    private String mAddress133;

    /**
     * True while a batch is open, so a packet that arrives mid-batch is only appended. disconnect,
     * disconnectName and resetReceiveIntervalTime clear it so the next packet opens a fresh batch.
     */
    private  boolean timerIsStart;

    List<DeviceInfo> deviceListData = new ArrayList<>();

    /**
     * One name and signal-strength pair.
     */
    static class DeviceInfo {
        String name;
        int rssi;

        DeviceInfo(String name, int rssi) {
            this.name = name;
            this.rssi = rssi;
        }
    }

    /**
     * Set by discoverCharacteristics. Read, notify and both writeValue overloads pass it to ECBLE,
     * so discovery of characteristics must come first.
     */
    private String ecServiceId = "";

    private int receiveIntervalTime = 0;

    /**
     * Text and hex forms of the packets received since the last flush. They grow in step and are
     * cleared together.
     */
    private String intervalString = "";

    private String intervalHex = "";

    /**
     * In mode 1 this is the flush period in ms. In mode 2 it is the number of 1 ms ticks of
     * silence before a flush. Zero turns batching off.
     */
    private int outTime = 0;
    private int outTimeCount = 0;

    /**
     * The last packet's text, which the timer tasks clear. Mode 1 stops when it is still empty at
     * a tick, and mode 2 restarts its silence count when it is not empty.
     */
    private String currentString;

    /**
     * Value 1 selects periodic flushing and 2 selects flushing after silence. Batching needs a
     * value above 0.
     */
    private int mtype = 0;


    private static zhimiBLEManager instance;

    private Context mContext;

    /**
     * Set when a connect attempt fails with code 133. disconnect() reads it to decide whether to
     * schedule a retry, and the retry checks it again before reconnecting.
     */
    public boolean is133=false;

    public zhimiBLEManager() {

    }

    /**
     * Creates the shared manager lazily. The second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static zhimiBLEManager getInstance() {
        if (instance == null) {
            synchronized (zhimiBLEManager.class) {
                if (instance == null) {
                    instance = new zhimiBLEManager();
                }
            }
        }
        return instance;
    }

    /**
     * Page callback that receives every event. It stays null until setDataCallback runs.
     */
    protected UniJSCallback mDataCallback = null;

    /**
     * Registers three ECBLE listeners: write results become didWriteValue, incoming values are
     * batched or forwarded, and connection changes are passed on. A later call replaces the
     * callback that every listener reports to.
     */
    @JSMethod
    public void setDataCallback(UniJSCallback uniJSCallback) {
        mDataCallback = uniJSCallback;

        ECBLE.getBLEWriteCallback((service, msg, ok) -> {
            JSONObject respData = new JSONObject();
            respData.put("UUID" , service);
            if (ok) {
                respData.put("success" , msg);
            } else {
                respData.put("error" , msg);
            }
            CallbackUtil.onKeepAliveCallback("didWriteValue" , respData, mDataCallback);
        });

        //接收
        ECBLE.onBLECharacteristicValueChange((hexString, stringValue, characteristic) ->{
            // The timer threads clear these buffers under the same lock, so an append cannot
            // interleave with a flush.
            synchronized (zhimiBLEManager.this) {

                //间隔时间接收
                intervalHex = intervalHex+hexString;
                intervalString = intervalString+stringValue;
                // Marks for the timer tasks that a packet arrived since their last tick.
                currentString = stringValue;
                // Packets are batched only when a time (outTime) and a mode (mtype) are both set
                // and exactly one connection is open. Otherwise each packet is forwarded at once,
                // tagged with its address.
                if(outTime>0&&mtype>0&& ECBLE.bluetoothGattDic.size()==1){
                    if(!timerIsStart){
                        // Sent once when a batch opens, before any of its data.
                        CallbackUtil.onKeepAliveCallback("startUpdateValue", null, mDataCallback);
                        timerIsStart = true;

                        if(mtype==1){
                            timer= new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    // Packets are appended on the callback thread; both sides hold the manager's lock.
                                    synchronized (zhimiBLEManager.this) {
                                        // Example with outTime = 100: packets at 10 and 40 ms are
                                        // sent together at 100 ms. If nothing arrives by 200 ms,
                                        // currentString is empty there, the timer stops, and the
                                        // next packet opens a new batch.
                                        if(currentString.length()==0){
                                            timer.cancel();
                                            timerIsStart = false;
                                            intervalHex="";
                                            intervalString="";
                                            currentString="";
                                        }else{
                                            JSONObject respData = new JSONObject();
                                            respData.put("hex",intervalHex );
                                            respData.put("string",intervalString);
                                            CallbackUtil.onKeepAliveCallback("didUpdateValue", respData, mDataCallback);
                                            intervalHex = "";
                                            intervalString="";
                                            currentString = "";
                                        }
                                    }
                                }
                            };
                            // In mode 1, whatever has accumulated is sent every outTime ms.
                            timer.schedule(task , outTime,outTime);
                        }else if(mtype==2){
                            timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    synchronized (zhimiBLEManager.this) {
                                        outTimeCount++;
                                        // Equality, not >=, ends the wait. outTimeCount must be reset to
                                        // 0 when batching stops, or the next batch would never reach
                                        // the limit.
                                        if(outTime==outTimeCount){
                                            // A silence that ends with no data gathered sends
                                            // nothing, but it still closes the batch.
                                            if(intervalString.length()>0){
                                                JSONObject respData = new JSONObject();
                                                respData.put("hex",intervalHex );
                                                respData.put("string",intervalString );
                                                CallbackUtil.onKeepAliveCallback("didUpdateValue", respData, mDataCallback);
                                            }
                                            // Stops this task for good. A new Timer is built when
                                            // the next batch opens.
                                            timer.cancel();
                                            outTimeCount = 0;
                                            timerIsStart = false;
                                            intervalHex = "";
                                            intervalString="";
                                        }else{
                                            // A packet arrived since the last tick, so the silence
                                            // count restarts. With outTime = 50, data is flushed only
                                            // after 50 ticks (about 50 ms) with no new packet.
                                            if(currentString.length()>0){
                                                outTimeCount = 0;
                                                currentString = "";
                                            }
                                        }
                                    }
                                }
                            };
                            // Ticks every 1 ms, so in mode 2 outTime is a count of milliseconds
                            // of silence.
                            timer.schedule(task , 0, 1);
                        }
                    }

                }else{
                    JSONObject respData = new JSONObject();
                    respData.put("hex",hexString );
                    respData.put("string",stringValue );
                    respData.put("address", characteristic);
                    CallbackUtil.onKeepAliveCallback("didUpdateValue", respData, mDataCallback);
                    // Sent already: nothing of it is left for a later batch.
                    intervalHex = "";
                    intervalString = "";
                }
            }
        });

        // Connection-state messages are passed to the page unchanged.
        ECBLE.onBLEConnectionStateChange(msg -> {
            CallbackUtil.onKeepAliveCallback("onBLEConnectionStateChange", msg, mDataCallback);
        });
    }

    //初始化蓝牙模块
    public void initBLE() {
        // Needs setContext first. The result of adapter initialisation goes to the page as
        // onBLEStatus.
        CallbackUtil.onKeepAliveCallback("onBLEStatus", ECBLE.bluetoothAdapterInit(mContext), mDataCallback);
    }

    /**
     *观察者模式
     */
    public interface QuanxianListener {
        void onCompleted(boolean hadQuanx);
    }

    /**
     * The result depends only on ECBLE.bluetoothGatt and its device being non-null.
     */
    public boolean hadLine() {
        if (ECBLE.bluetoothGatt == null) {
            return false;
        } else if (ECBLE.bluetoothGatt.getDevice() == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The first scan result with a non-empty uuid calls the listener with true and stops the scan.
     * The listener is never called with false, and a null listener leaves the scan running.
     */
    public void startDiscovery(QuanxianListener listener) {

        ECBLE.startBluetoothDevicesDiscovery((devName, devRSSI, uuid) -> {
            if(uuid.length()>0 && listener != null){
                listener.onCompleted(true);
                ECBLE.stopBluetoothDevicesDiscovery();
            }
        });
    }

    //开始搜寻附近的蓝牙设备
    public void startBluetoothDevicesDiscovery() {

        // Each device found becomes an onDeviceFounded event. The key is spelled adress, so page
        // code must read that key.
        ECBLE.startBluetoothDevicesDiscovery((devName, devRSSI, uuid) -> {
            JSONObject respData = new JSONObject();
            respData.put("name" , devName);
            respData.put("rssi" , devRSSI);
            respData.put("adress" , uuid);
            CallbackUtil.onKeepAliveCallback("onDeviceFounded", respData, mDataCallback);
        });
    }

    //停止搜寻附近的蓝牙设备
    public void stopBluetoothDevicesDiscovery() {
        ECBLE.stopBluetoothDevicesDiscovery();
    }

    //连接设备
    public void connect(String address) {

        mAddress133 = address;
        // Clearing the flag here also ends a pending retry loop. A retry that runs connect()
        // clears it too, and another 133 sets it again.
        is133=false;
        // disconnect() turns the state listener off, so each connect turns it on again.
        ECBLE.onBLEConnectionStateChange(msg -> CallbackUtil.onKeepAliveCallback("onBLEConnectionStateChange", msg, mDataCallback));
        // Outcomes: success sends onConnectSuccess. Code 0 disconnects and then sends
        // onDisconnect. Code 133 reports onConnectError and then disconnects with a retry. Any
        // other code disconnects and then sends onConnectFailed.
        ECBLE.easyConnect(mContext, address, (result, errCode) -> {
            if (result) {
                is133=false;
                CallbackUtil.onKeepAliveCallback("onConnectSuccess", "", mDataCallback);
            } else {
                if (errCode == 0) {
                    disconnect();
                    CallbackUtil.onKeepAliveCallback("onDisconnect", errCode, mDataCallback);
                } else if (errCode == 133) {
                    Log.d("~~~~~~~~~~~~~", "connect: 133");

                    CallbackUtil.onKeepAliveCallback("onConnectError", errCode, mDataCallback);

                    // This must be set before disconnect(), because disconnect() reads it to
                    // schedule the retry.
                    is133=true;
                    disconnect();

                }else{
                    is133=false;
                    disconnect();
                    CallbackUtil.onKeepAliveCallback("onConnectFailed", errCode, mDataCallback);
                }
            }
        });
    }

    /**
     * Stops state events, closes the connection and stops any batching timer. It does not clear
     * the data buffers.
     */
    public void disconnect() {
        ECBLE.offBLEConnectionStateChange();
        ECBLE.closeBLEConnection();
        timerIsStart = false;
        if(timer!=null){
            timer.cancel();
        }
        // 133 错误时延迟重连
        if(is133){
            // A separate one-shot Timer, so cancelling the batching timer does not affect the
            // retry. It cancels itself when it runs.
            Timer timer133 = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer133.cancel();
                    // Reuses the address of the last connect() call. While code 133 keeps
                    // recurring, this retries every 1.5 s, until the page's disconnect() or a new
                    // connect() clears is133.
                    if(is133){
                        connect(mAddress133);
                    }
                }
            };
            timer133.schedule(task, 1500);
        }
    }

    /**
     * Closes only the connection to the given address and never schedules a 133 retry.
     */
    public void disconnectName(String address) {
        ECBLE.offBLEConnectionStateChange();
        ECBLE.closeBLEConnectionName(address);
        timerIsStart = false;
        if(timer!=null){
            timer.cancel();
        }
    }

    /**
     * 1. 用于获取服务 UUID
     */
    public void discoverServices() {
        // The service list arrives asynchronously and goes to the page as didDiscoverServices.
        ECBLE.getBLEDeviceServices(servicesUuids -> {
            JSONObject respData = new JSONObject();
            respData.put("services" , servicesUuids);
            CallbackUtil.onKeepAliveCallback("didDiscoverServices", respData, mDataCallback);
        });
    }

    /**
     * 2. 用于获取特征值 UUID
     * @param service
     */
    public void discoverCharacteristics(String service) {
        ecServiceId = service;
        // A synchronous lookup, so the event is sent before this method returns.
        List<String> characteristics = ECBLE.getBLEDeviceCharacteristics(service);
        JSONObject respData = new JSONObject();
        respData.put("characteristics" , characteristics);
        CallbackUtil.onKeepAliveCallback("didDiscoverCharacteristicsForService", respData, mDataCallback);
    }

    /**
     * 3. 读取一个特征值的数据
     * @param characteristicId
     */
    public void readValueForCharacteristic(String characteristicId) {
        // The event carries only the boolean that readCharacteristic returned. It uses the
        // didUpdateValue name of the data path, but with a value or error key in place of hex and
        // string.
        boolean success = ECBLE.readCharacteristic(ecServiceId,characteristicId);
        JSONObject respData = new JSONObject();
        if (success) {
            respData.put("value" , "success");
        } else {
            respData.put("error" , "false");
        }
        CallbackUtil.onKeepAliveCallback("didUpdateValue", respData, mDataCallback);
    }

    public void setNotifyValueforCharacteristic(String characteristicId){
        // As with reads, only whether enabling notifications was accepted is reported, under value
        // or error.
        boolean success = ECBLE.notifyBLECharacteristicValueChange(ecServiceId,characteristicId);
        JSONObject respData = new JSONObject();
        if (success) {
            respData.put("value" , "success");
        } else {
            respData.put("error" , "false");
        }
        CallbackUtil.onKeepAliveCallback("didUpdateNotificationStateForCharacteristic", respData, mDataCallback);
    }

    /***
     * 写入数据
     * @param characteristicID
     * @param data
     */
    public void writeValue(String characteristicID, boolean isHex, String data, int type) {
        // Nothing is returned here. The only write reporting in this class is the didWriteValue
        // listener set in setDataCallback.
        ECBLE.writeBLECharacteristicValueType(ecServiceId,characteristicID,data,isHex,type);
    }

    /**
     * Same as the other overload, but addresses one connection when several are open.
     */
    public void writeValue(String characteristicID, boolean isHex, String data, int type, String address) {
        ECBLE.writeBLECharacteristicValueType(ecServiceId,characteristicID,data,isHex,type, address);
    }

    /**
     * 间隔接收设置
     * @param time
     */
    public void resetReceiveIntervalTime(int time) {
        // Ends any running batch so the next packet starts a new one under the new setting.
        // Buffered data is kept.
        receiveIntervalTime = time;
        timerIsStart = false;
        if(timer!=null){
            timer.cancel();
        }
    }

    /**
     * 设置mtu
     * @param count
     */
    public void setMtu(int count){
        ECBLE.setMtu(count);
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * A value of 0 makes each later packet go to the page at once, tagged with its address.
     */
    public void setOutTime(int time) {
        this.outTime = time;
    }

    public void setReceiveIntervalTime(int time) {
        this.receiveIntervalTime = time;
    }

    /**
     * Takes effect when the next batch opens. A batch already running keeps its mode.
     */
    public void setType(int type) {
        this.mtype = type;
    }

    /**
     * The one batching timer shared by both modes and the stop methods. It is replaced each time a
     * batch opens.
     */
    Timer timer;
}
