package com.example.zhimible;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 回调工具类：把事件名和数据交给页面的回调
 */
public class CallbackUtil {

    /**
     * Sends {key: data} to the page and keeps the callback for later events; nothing when none is set.
     */
    public static void onKeepAliveCallback(String key, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject object = new JSONObject();
            object.put(key, data);
            callback.invokeAndKeepAlive(object);
        }
    }
}
