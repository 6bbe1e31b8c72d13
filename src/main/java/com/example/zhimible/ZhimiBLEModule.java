/*
 * Exposes the plugin to uni-app JavaScript as a module whose annotated methods nearly all forward
 * to the zhimiBLEManager singleton, so every page shares one Bluetooth state. initAuth runs the
 * offline key check and reports the result. permissionsInit, reached through openBluetoothAdapter,
 * checks the location permissions, goes through PermissionUtil and then sets up the manager. It
 * reports progress as keep-alive messages through the manager's data callback, the one that
 * setBLECallback hands over. Activity and permission results are forwarded to PermissionUtil so
 * its pending requests can finish.
 */
package com.example.zhimible;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ZhimiBLEModule extends UniModule{
    static BluetoothAdapter bluetoothAdapter;
    private List<String> mPermissionList = new ArrayList<>();

    @UniJSMethod
    public void initAuth(String key, UniJSCallback jsCallback) {
        // Writes the shared ZMUtil flag, so a later remote check can replace this result and the
        // reverse; the callback gets only the boolean.
        ZMUtil.enable = ZMUtil.checkAuth(mUniSDKInstance.getContext(), key);
        if (jsCallback != null) {
            jsCallback.invoke(ZMUtil.enable);
        }
    }


    @UniJSMethod
    public void permissionsInit() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // When both location permissions are already held, a further PermissionUtil request
        // decides the next step. The manager is initialized whether that request succeeds or not.
        if (EasyPermissions.hasPermissions(mWXSDKInstance.getContext(), perms)) {
            PermissionUtil.getInstance().requestFilePermission((Activity) mUniSDKInstance.getContext(), new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isSuccess, String msg) {
                    if (isSuccess) {
                        CallbackUtil.onKeepAliveCallback("type","获取权限成功,第一次运行app需重新调用一次初始化方法",zhimiBLEManager.getInstance().mDataCallback);
                        zhimiBLEManager.getInstance().setContext(mWXSDKInstance.getContext());
                        zhimiBLEManager.getInstance().initBLE();
                    } else {
                        zhimiBLEManager.getInstance().setContext(mWXSDKInstance.getContext());
                        zhimiBLEManager.getInstance().initBLE();
                        // mHadQuanx starts false, so the first failed request runs startDiscovery
                        // and stores what its listener reports. Once that is true, later failures
                        // only send the failure message.
                        if (!mHadQuanx) {
                            zhimiBLEManager.getInstance().startDiscovery(new zhimiBLEManager.QuanxianListener() {
                                @Override
                                public void onCompleted(boolean hadQuanx) {
                                    mHadQuanx = hadQuanx;
                                    CallbackUtil.onKeepAliveCallback("type","获取权限成功,第一次运行app需重新调用一次初始化方法",zhimiBLEManager.getInstance().mDataCallback);
                                }
                            });
                        } else {
                            CallbackUtil.onKeepAliveCallback("type","获取权限失败，第一次运行app需重新调用一次初始化方法",zhimiBLEManager.getInstance().mDataCallback);
                        }
                    }
                }
            });
        } else {
            // Without location permission the failure is reported first, then the system dialog is
            // shown with request code 0. Its answer arrives in onRequestPermissionsResult, and the
            // page must call initialization again.
            CallbackUtil.onKeepAliveCallback("type","获取权限失败，第一次运行app需重新调用一次初始化方法",zhimiBLEManager.getInstance().mDataCallback);
            EasyPermissions.requestPermissions((Activity) mWXSDKInstance.getContext(), "permissions initialize", 0, perms);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, PermissionUtil would never learn the outcome of a request it
        // started, and its listener in permissionsInit would not fire.
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod
    public void setBLECallback(UniJSCallback jsCallback){
        zhimiBLEManager.getInstance().setDataCallback(jsCallback);
    }

    @UniJSMethod
    public void openBluetoothAdapter(){
        permissionsInit();
    }

    private boolean mHadQuanx;
    @UniJSMethod
    public void startBluetoothDevicesDiscovery(){
        zhimiBLEManager.getInstance().startBluetoothDevicesDiscovery();
    }

    @UniJSMethod
    public void stopBluetoothDevicesDiscovery(){
        zhimiBLEManager.getInstance().stopBluetoothDevicesDiscovery();
    }

    @UniJSMethod
    public void connect(String name){
        zhimiBLEManager.getInstance().connect(name);
    }

    @UniJSMethod
    public void disconnect(){
        // The is133 flag is cleared even when no link exists, and disconnect is called only when
        // hadLine reports an active link.
        zhimiBLEManager.getInstance().is133 = false;
        if (zhimiBLEManager.getInstance().hadLine()) {
            zhimiBLEManager.getInstance().disconnect();
        }
    }

    @UniJSMethod
    public void disconnectName(String name){
        zhimiBLEManager.getInstance().disconnectName(name);
    }

    @UniJSMethod
    public void discoverServices(){
        zhimiBLEManager.getInstance().discoverServices();
    }

    @UniJSMethod
    public void discoverCharacteristics(String serviceId){
        zhimiBLEManager.getInstance().discoverCharacteristics(serviceId);
    }


    @UniJSMethod
    public void readValueForCharacteristic(String characterId){
        zhimiBLEManager.getInstance().readValueForCharacteristic(characterId);
    }

    @UniJSMethod
    public void setNotifyValueforCharacteristic(String characterid){
        zhimiBLEManager.getInstance().setNotifyValueforCharacteristic(characterid);
    }

    @UniJSMethod
    public void writeValue(String characterId,boolean ascii,String message,int type){
        //ascii码表示是否需要转换
        zhimiBLEManager.getInstance().writeValue(characterId,ascii,message,type);
    }

    /**
     * Same as writeValue, but the extra name argument tells the manager which connected device to
     * write to.
     */
    @UniJSMethod
    public void writeValueName(String characterId,boolean ascii,String message,int type,String name){
        //ascii码表示是否需要转换
        zhimiBLEManager.getInstance().writeValue(characterId,ascii,message,type,name);
    }

    @UniJSMethod
    public void setReceiveTime(int stopReceiveType, int timeOut){
        // timeOut and stopReceiveType are passed on separately, the time to setOutTime and the
        // type to setType.
        zhimiBLEManager.getInstance().setOutTime(timeOut);
        zhimiBLEManager.getInstance().setType(stopReceiveType);
    }

    @UniJSMethod
    public void setReceiveIntervalTime(int receiveIntervalTime){
        zhimiBLEManager.getInstance().setReceiveIntervalTime(receiveIntervalTime);
    }


    /**
     * Takes the same argument as setReceiveIntervalTime but goes to a separate manager method.
     */
    @UniJSMethod
    public void resetReceiveIntervalTime(int receiveIntervalTime){
        zhimiBLEManager.getInstance().resetReceiveIntervalTime(receiveIntervalTime);
    }


    @UniJSMethod
    public void setMTU(int mtu){
        // The value is passed to the manager unchanged, with no range check here.
        zhimiBLEManager.getInstance().setMtu(mtu);
    }
}
