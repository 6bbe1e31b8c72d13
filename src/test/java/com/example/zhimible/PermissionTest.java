/*
 * Drives openBluetoothAdapter through the permission flow. Setup refuses location, checks the
 * refusal message and the location request with code 0, grants the permissions, and opens the
 * adapter again. That second open is expected to start the all-files-access settings screen. Each
 * test answers that screen, passes the result back through onActivityResult, and checks the events
 * reported under "type" and "onBLEStatus". A grant reports success at once, while a refusal still
 * opens the adapter but reports success only after a scan finds a device.
 */
package com.example.zhimible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import sim.SimulatedPeripheral;

/** openBluetoothAdapter through the location and all-files-access permissions. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * The tests compare these texts exactly with what the module reports, so they must match the
     * module's strings character for character.
     */
    private static final String GRANTED = "获取权限成功,第一次运行app需重新调用一次初始化方法";
    private static final String REFUSED = "获取权限失败，第一次运行app需重新调用一次初始化方法";

    private Page page;
    private ShadowActivity activity;

    @Before
    public void askForLocation() throws Exception {
        page = new Page();
        activity = shadowOf(page.activity);
        // Both permissions start out refused, so the first open must report REFUSED and request
        // location.
        page.allowLocation(false);
        page.allowAllFilesAccess(false);
        page.module.setBLECallback(page);
        page.module.openBluetoothAdapter();
        assertEquals(List.of(REFUSED), page.events("type"));
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        page.allowLocation(true);
        // The host's part is played by hand: the grant is set in the shadow first, then the
        // results go straight to the module.
        page.module.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        page.module.openBluetoothAdapter();
        // Clears the answers from setup, so each test sees only the events that follow the
        // all-files-access answer.
        page.answers.clear();
    }

    private void answerAllFilesAccess(boolean allow) {
        // The settings screen started by the second open must target this package. Its requestCode
        // is passed back with RESULT_OK even on refusal, because the app op, not the result code,
        // carries the answer.
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + page.activity.getPackageName(), settings.intent.getDataString());
        page.allowAllFilesAccess(allow);
        page.module.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
    }

    @Test
    public void deniedLocationThenGrantedThenAllFilesAccessOpensTheAdapter() {
        // The constructor only turns Bluetooth on; no device is added, since a grant reports
        // without needing a scan.
        new SimulatedPeripheral();
        answerAllFilesAccess(true);
        assertEquals(List.of(GRANTED), page.events("type"));
        assertEquals(List.of(true), page.events("onBLEStatus"));
    }

    @Test
    public void refusedAllFilesAccessOpensTheAdapterAndReportsOnceTheScanFindsADevice() {
        new SimulatedPeripheral().device("CC:00:00:00:00:01", "Echo-1", -40);
        answerAllFilesAccess(false);
        assertEquals(List.of(true), page.events("onBLEStatus"));
        assertEquals(List.of(), page.events("type"));
        // Waiting 150 ms covers at least one 100 ms advertising round, so the scan can deliver
        // Echo-1 before GRANTED is expected.
        SimulatedPeripheral.waitMs(150);
        assertEquals(List.of(GRANTED), page.events("type"));
    }
}
