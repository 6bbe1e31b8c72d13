/*
 * Asks for file access as a singleton with one pending listener, which each request replaces. When
 * access is already there the listener is told at once. Otherwise a settings page or a runtime
 * request is started, and the host must pass onActivityResult or onRequestPermissionsResult on for
 * the answer to reach the listener. Results with other request codes are ignored.
 */
package com.example.zhimible;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

/**
 * 文件权限申请：Android 11 及以上为所有文件访问权限，以下为存储读写权限
 */
public class PermissionUtil {
    private static final int REQUEST_CODE_ALL_FILES_ACCESS = 1024;
    private static final int REQUEST_CODE_STORAGE = 1025;

    private static PermissionUtil instance;

    private OnPermissionListener mListener;

    private PermissionUtil() {
    }

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    public void requestFilePermission(Activity activity, OnPermissionListener listener) {
        mListener = listener;
        // From Android 11 (API 30), access comes from the settings page for all-files access;
        // below that, the two runtime storage permissions are asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                complete(true, "all files access granted");
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, REQUEST_CODE_ALL_FILES_ACCESS);
            }
        } else {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (activity.checkSelfPermission(perms[0]) == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(perms[1]) == PackageManager.PERMISSION_GRANTED) {
                complete(true, "storage permission granted");
            } else {
                activity.requestPermissions(perms, REQUEST_CODE_STORAGE);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ALL_FILES_ACCESS) {
            // The result code is ignored and the access is checked again, so leaving the page
            // without turning it on reports a refusal.
            boolean granted = Environment.isExternalStorageManager();
            complete(granted, granted ? "all files access granted" : "all files access refused");
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE) {
            // An empty result array, as from an interrupted request, counts as refused, and one
            // denied entry refuses the whole request, e.g. {GRANTED, DENIED} gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            complete(granted, granted ? "storage permission granted" : "storage permission refused");
        }
    }

    private void complete(boolean isSuccess, String msg) {
        // The listener is kept after it is told, so a later forwarded result with the same code
        // reaches it again.
        if (mListener != null) {
            mListener.onCompleted(isSuccess, msg);
        }
    }

    /**
     * 观察者模式
     */
    public interface OnPermissionListener {
        void onCompleted(boolean isSuccess, String msg);
    }
}
