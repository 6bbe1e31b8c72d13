/*
 * Decides whether the plugin is licensed and keeps the answer in the shared static enable flag,
 * with msg holding the last text returned by the server. There are two routes. initAuth and
 * checkAuth work offline: they take a key, restore its base64 padding, decode it and compare an
 * MD5 built from the fixed plugin code, the app package name and an optional expiry date. check
 * and checkZhimi ask a remote registration endpoint on a background thread and pass the parsed
 * JSON back through a Handler to the listener. Whichever check finishes last decides what
 * showAuthState and other readers of enable see.
 */
package com.example.zhimible;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 *
 * 授权校验 工具包类
 *
 */
public class ZMUtil {
    /**
     * Lazily created singleton; the static checks do not need it, only check and the network
     * methods do.
     */
    private static ZMUtil instance;

    /**
     * Shared by every check path and read by other classes, so any later check overwrites the
     * result of an earlier one.
     */
    public static boolean enable = false;
    public static String msg = "";
    private static final String ZhiMiPlugInCode = "Zhimi-BLE_plugin";

    private ZMUtil() {
    }

    /**
     * Double-checked creation; both null tests are needed so two threads racing past the first one
     * still build only one instance.
     */
    public static ZMUtil getInstance() {
        if (instance == null) {
            synchronized (ZMUtil.class) {
                if (instance == null) {
                    instance = new ZMUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 从AndroidManifest获取Key并校验
     * @param context
     */
    public static void initAuth(Context context) {
        // A missing or empty key in the manifest metadata leaves enable unchanged, false at start,
        // rather than forcing it false.
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                String key =bundle.getString("Zhimi_Svga_Key");
                if (!TextUtils.isEmpty(key)) {
                    enable = checkAuth(context, key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * 显示校验结果
     * @param context
     */
    public static void showAuthState(Context context) {
        if (!enable) {
            Toast.makeText(context,"感谢您试用此插件",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * check Key 是否合法
     * @param ctx
     * @param key
     * @return 返回true false
     */
    public static boolean checkAuth(Context ctx, String key){
        // Keys of 5 characters or fewer are rejected before the substring calls, which need at
        // least 4 characters to strip.
        if (key != null && key.length() > 5) {
            char head = key.charAt(0);
            // Drops the first two and last two characters, so a key "TxABCDEFyz" leaves "ABCDEF",
            // and its head 'T' then turns it into "ABCDEF==".
            String mainString = key.substring(2, key.length() - 2);
            boolean result = false;
            if (head == 'T') {
                result = validKey(ctx, mainString + "==");
            } else if (head == 't') {
                result = validKey(ctx, mainString + "=");
            } else {
                result = validKey(ctx, mainString);
            }
            return result;
        }
        return false;
    }
    /**
     * check基本逻辑
     * @param ctx
     * @param base64Str
     * @return
     */
    private static boolean validKey(Context ctx, String base64Str) {
        String decodeStr = decodeBase64(base64Str);
        // A valid decoded key is either 34 characters (2-character header plus a 32-character hex
        // MD5) or 44 characters (header, a 10-character yyyy-MM-dd date and the MD5). Failed
        // decoding gives null and is rejected here.
        if (decodeStr == null || (decodeStr.length() != 34 && decodeStr.length() != 44)){
            return false;
        }
        boolean result = false;
        char authCode = decodeStr.charAt(0);
        // Only keys whose second character gives an odd value here, such as '1' or '3', go on to
        // be checked; an even one fails.
        int recordId = decodeStr.charAt(1) - '0';
        String md5CheckStr = null;
        if ((recordId & 1) == 1) {
            // A 'T' key has no date, so characters 2 to 33 must match the MD5 of the string
            // without an ExpirtDate part. A 44-character 'T' key compares 42 characters against 32
            // and fails.
            if (authCode == 'T') {
                md5CheckStr = decodeStr.substring(2);
                result = md5CheckStr.equalsIgnoreCase(getMd5Str(ctx, null));
            } else if (authCode == 'F') {
                // An 'F' key carries its expiry date in characters 2 to 11, and that same date is
                // folded into the expected MD5. Changing the date therefore breaks the hash, and
                // the date must also not have passed.
                String time_str = decodeStr.substring(2, 12);
                boolean isValidDate = validDate(time_str);
                md5CheckStr = decodeStr.substring(12);
                result = md5CheckStr.equalsIgnoreCase(getMd5Str(ctx, time_str)) && isValidDate;
            }
        }
        return result;
    }
    /**
     * 拼接校验串并计算md5
     * @param ctx
     * @param expirtDate
     * @return
     */
    private static String getMd5Str(Context ctx, String expirtDate) {
        StringBuilder sb = new StringBuilder();
        sb.append("ZhiMiPlugInCode:").append(ZhiMiPlugInCode).append(";");
        //NameSpace为包名
        sb.append("NameSpace:")
                .append(ctx.getPackageName())
                .append(";");
        // With a null or empty date the ExpirtDate part is left out, so dated and undated keys
        // hash different strings.
        if (!TextUtils.isEmpty(expirtDate)) {
            sb.append("ExpirtDate:")
                    .append(expirtDate)
                    .append(";");
        }

        return md5(sb.toString());
    }
    /**
     * 判断时间是否过期
     * @param dateStr
     * @return
     */
    private static boolean validDate(String dateStr) {
        boolean validDate = false;
        try {
            // The date is parsed as midnight at the start of that day in the device's time zone,
            // so a key stops passing as soon as its expiry day begins. A string that does not
            // parse is logged and treated as expired.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date expirtDate = sdf.parse(dateStr);
            if (System.currentTimeMillis() <= expirtDate.getTime()) {
                validDate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validDate;
    }
    /**
     * 秘钥解base64
     * @param key
     * @return
     */
    private static String decodeBase64(String key) {
        String result = null;
        try {
            // Malformed base64 throws inside Base64.decode; it is caught, and null is returned to
            // validKey.
            byte[] bytes = Base64.decode(key, Base64.DEFAULT);
            result = new String(bytes) ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     *md5算法
     * @param str
     * @return
     */
    private static String md5(String str) {
        // An empty input gives an empty string, not the digest of empty data.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] results = md5.digest(str.getBytes());
            String resultString = "";
            for (byte result : results) {
                // Masks to 0 to 255 and pads single digits, so byte 0x0A becomes "0a" and every
                // digest is 32 lowercase hex characters. Callers compare ignoring case.
                int i = result & 0xff;
                String hexString = Integer.toHexString(i);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                resultString += hexString;
            }
            return resultString;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * 第一个参数为当前Context
     */
    public void check(Context context, OnResultListener onResultListener){
        // Uses the fixed plugin store id for the remote check; the listener fires once the request
        // finishes or fails.
        checkZhimi(context, onResultListener, "YOUR_PLUGIN_STORE_ID");
    }


    /**
     * Sets enable only when the reply has code 0 and data.state. Any other reply, or a failed
     * request that passes null, leaves enable and msg as they were before the listener is told.
     */
    private void checkYam(Context context, final OnResultListener listener, String key) {
        final String req_url = "http://203.0.113.10:8888/tb/plugin/get-or-insert?name=" + context.getPackageName() + "&key=" + key;
        // The Handler binds to the Looper of the calling thread, so this method must be called
        // from a thread that has one, such as the main thread. The listener then runs there.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                JSONObject jsonObject = (JSONObject)msg.obj;
                if (jsonObject != null && jsonObject.containsKey("code")) {
                    int code = jsonObject.getIntValue("code");
                    if (code == 0) {
                        if (jsonObject.containsKey("data")) {
                            jsonObject = jsonObject.getJSONObject("data");
                            if (jsonObject != null && jsonObject.containsKey("state")) {
                                enable = jsonObject.getBooleanValue("state");
                            }
                        }
                    }
                }
                if (listener != null) {
                    listener.onResult(enable, ZMUtil.msg);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                BufferedReader br = null;
                JSONObject jsonObject = null;
                try {
                    URL Url = new URL(req_url);
                    conn = (HttpURLConnection)Url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn .setReadTimeout(10000);
                    InputStream is = conn.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder result = new StringBuilder();
                    // Lines are joined without separators, which is enough for a JSON body.
                    while ((line = br.readLine())!=null){
                        result.append(line);
                    }
                    jsonObject= JSON.parseObject(result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Sent even when the request or parsing failed, with a null obj, so the listener
                // is always called once.
                Message message = Message.obtain();
                message.obj = jsonObject;
                handler.sendMessage(message);
            }
        }).start();
    }

    /*
    zhimi授权更新
     */
    public void checkZhimi(Context context, final OnResultListener listener, String plugInStoreId) {
        final String req_url = "https://plugin.vendor.example/api/Reg/CheckReg?platForm=1&nameSpace=" + context.getPackageName() + "&plugInStoreId=" + plugInStoreId;
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                JSONObject jsonObject = (JSONObject)msg.obj;
                if (jsonObject != null) {
                    // Type 200 sets enable true and any other Type sets it false; a reply with no
                    // Type keeps the previous value. Content always replaces msg, and becomes null
                    // if absent.
                    if (jsonObject.containsKey("Type")) {
                        int code = jsonObject.getIntValue("Type");
                        enable = (code == 200);
                    }
                    ZMUtil.msg = jsonObject.getString("Content");
                }
                if (listener != null) {
                    listener.onResult(enable, ZMUtil.msg);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection conn = null;
                BufferedReader br = null;
                JSONObject jsonObject = null;
                try {
                    URL Url = new URL(req_url);
                    conn = (HttpsURLConnection)Url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connecting and reading each get 10 seconds, so a stalled server delays the
                    // listener by up to about 20 seconds.
                    conn.setConnectTimeout(10000);
                    conn .setReadTimeout(10000);
                    InputStream is = conn.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder result = new StringBuilder();
                    while ((line = br.readLine())!=null){
                        result.append(line);
                    }
                    jsonObject= JSON.parseObject(result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the reader before disconnecting; each step is guarded so a failure in
                    // one still lets the other run.
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                Message message = Message.obtain();
                message.obj = jsonObject;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Called on the Handler's thread with the current enable flag and the last server message.
     */
    public interface OnResultListener{
        void onResult(boolean enable, String msg);
    }
}
