package com.example.zhimible;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A uni-app page for the tests: it records what the plug-in answers, and holds the module as the host sets it up. */
class Page implements UniJSCallback {
    final List<Object> answers = new ArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ZhimiBLEModule module = new ZhimiBLEModule();

    Page() throws Exception {
        // Setting the private static field instance to null drops whatever an earlier test stored
        // there; ECBLE's static GATT fields are cleared for the same reason.
        Field instance = zhimiBLEManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ECBLE.bluetoothGatt = null;
        ECBLE.bluetoothGattDic.clear();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // The module gets the same instance in both fields, since UniModule declares both.
        module.mWXSDKInstance = module.mUniSDKInstance;
    }

    void allowLocation(boolean allow) {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        }
    }

    void allowAllFilesAccess(boolean allow) {
        ShadowEnvironment.addExternalDir("sdcard");
        // The mode is set for this app's uid and package only, and a refusal maps to MODE_ERRORED.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Override
    public synchronized void invoke(Object data) {
        answers.add(data);
    }

    @Override
    public synchronized void invokeAndKeepAlive(Object data) {
        answers.add(data);
    }

    /** The data of each event of that name, in order. */
    synchronized List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        for (Object answer : answers) {
            // Answers that are not JSONObjects are skipped; for example, the answer {"type": X}
            // adds X to events("type") and nothing to events("onBLEStatus").
            if (answer instanceof JSONObject && ((JSONObject) answer).containsKey(name)) {
                data.add(((JSONObject) answer).get(name));
            }
        }
        return data;
    }
}
