/*
 * Requests Android runtime permissions that are not yet granted. One overload requests every
 * permission declared in the app manifest. The other puts the caller's permissions in front of
 * INTERNET and the two storage permissions, and on a first request explains storage access in a
 * dialog before asking. First-request tracking is stored per permission name in the
 * SharedPreferences file permission_first_request, read by isFirstRequest and written by
 * markRequested. Every request uses code 0, so results reach the Activity's
 * onRequestPermissionsResult with that code.
 */
package com.miretix.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限工具类
 */
public class PermissionUtil {
    //首次请求权限判断
    private static boolean isFirstRequest(Activity activity, String[] permissions) {
        SharedPreferences preferences = activity.getSharedPreferences("permission_first_request", Context.MODE_PRIVATE);
        for (String permission : permissions) {
            // A permission with no stored flag defaults to true, so the set counts as a first
            // request if any permission in it was never marked.
            if (preferences.getBoolean(permission, true)) {
                return true;
            }
        }
        return false;
    }

    //标记权限已请求
    private static void markRequested(Activity activity, String[] permissions) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("permission_first_request", Context.MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, false);
        }
        // apply writes in the background; once written, the flags stay false for every later call.
        editor.apply();
    }

    /**
     * 请求权限
     */
    public static void requestPermission(Activity activity) {
        // Null when package info cannot be read. requestedPermissions is also null when the
        // manifest declares none. Both cases return early.
        String[] permissions = getRequestedPermissions(activity);
        if (permissions == null) {
            return;
        }

        StringBuilder permissionList = new StringBuilder();

        int i = 0;
        // Collects ungranted permissions into a comma-joined string, with i marking whether the
        // first entry is written. Splitting it below yields just those permissions, in order.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (i == 0) {
                    permissionList.append(permission);
                    i++;
                } else {
                    permissionList.append(",");
                    permissionList.append(permission);
                }
            }
        }

        // Nothing is requested when every permission is already granted.
        if (!TextUtils.isEmpty(permissionList)) {
            String[] arr = permissionList.toString().split(",");

            ActivityCompat.requestPermissions(activity, arr, 0);
        }
    }

    /**
     * 请求特殊权限
     */
    public static boolean requestSpecialPermission(Activity activity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (TextUtils.equals(permission, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                // Returns true right away only for the overlay action when overlay drawing is
                // already allowed. Otherwise it opens the settings page for the given action for this package
                // with requestCode and returns false. Below Android M it returns false without
                // doing anything.
                if (Settings.canDrawOverlays(activity)) {
                    return true;
                }
            }

            Uri packageUri = Uri.parse("package:" + activity.getPackageName());
            Intent intent = new Intent(permission, packageUri);
            activity.startActivityForResult(intent, requestCode);
        }
        return false;
    }

    private static void requestWithRationale(Activity activity, String[] permissions, Runnable proceed) {
        // 只针对存储权限进行提示
        List<String> rationalePermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ||
                    Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                rationalePermissions.add(permission);
            }
        }
        // The dialog appears only when READ_EXTERNAL_STORAGE or WRITE_EXTERNAL_STORAGE is among
        // the ungranted permissions; otherwise proceed runs at once.
        if (rationalePermissions.isEmpty()) {
            // 没有需要提示的权限，直接申请
            proceed.run();
            return;
        }

        // Not cancelable, so the user must choose one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle("Permission Request")
                .setMessage("To properly save your downloaded files and read local data, we need to request storage permissions. We will not misuse this permission and will only use it for necessary functionality.")
                .setPositiveButton("Got it, authorize", (dialog, which) -> {
                    dialog.dismiss();
                    proceed.run();
                })
                .setNegativeButton("Not now", (dialog, which) -> {
                    // Declining skips proceed, so neither the request nor markRequested runs, and
                    // the next call shows the dialog again.
                    dialog.dismiss();
                    Toast.makeText(activity, "Storage permission not granted; related features may not work properly.", Toast.LENGTH_SHORT).show();
                })
                .setCancelable(false)
                .show();
    }


    /**
     * 请求权限
     */
    public static void requestPermission(Activity activity, String[] param) {
        String[] preList = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Caller permissions go first and duplicates of the fixed three are kept. For example,
        // {CAMERA} becomes {CAMERA, INTERNET, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}.
        if (param != null && param.length > 0) {
            String[] permissions = new String[param.length + preList.length];
            System.arraycopy(param, 0, permissions, 0, param.length);
            System.arraycopy(preList, 0, permissions, param.length, preList.length);
            preList = permissions;
        }

        StringBuilder permissionList = new StringBuilder();

        int i = 0;
        for (String permission : preList) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (i == 0) {
                    permissionList.append(permission);
                    i++;
                } else {
                    permissionList.append(",");
                    permissionList.append(permission);
                }
            }
        }

        if (!TextUtils.isEmpty(permissionList)) {
            String[] arr = permissionList.toString().split(",");

            // A first request goes through the rationale and is marked as requested only after the
            // system request is made. Later calls ask directly.
            if (isFirstRequest(activity, arr)) {
                requestWithRationale(activity, arr, () -> {
                    ActivityCompat.requestPermissions(activity, arr, 0);
                    markRequested(activity, arr);
                });
            } else {
                ActivityCompat.requestPermissions(activity, arr, 0);
            }
        }
    }

    /**
     * 获取APP下的权限列表，在AndroidManifest.xml中配置
     */
    private static String[] getRequestedPermissions(Activity context) {
        // GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission entries.
        // If the package is not found, the error is printed and null is returned.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info != null) {
                return info.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
}
