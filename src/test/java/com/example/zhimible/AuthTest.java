/*
 * Checks that key and licence checks refuse. Each test sets ZMUtil.enable to true before a check,
 * so a refusal shows as enable turning false or as a false answer to the page. The licence test
 * waits on the asynchronous answer from a local LicenceServer.
 */
package com.example.zhimible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sim.LicenceServer;
import sim.SimulatedPeripheral;

/** The key and licence checks, which refuse. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Test
    public void initAuthRefusesMalformedEmptyAndWrongKeys() throws Exception {
        Page page = new Page();
        // The third key is "T-", then the unpadded, unwrapped Base64 of "T1" and 32 zeros, then
        // "--"; like "abc" and "", it must be answered false.
        String wrongMd5 = Base64.encodeToString(("T1" + "0".repeat(32)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.NO_PADDING);
        for (String key : new String[]{"abc", "", "T-" + wrongMd5 + "--"}) {
            // Resetting before every key makes each false answer come from that key alone, not
            // from an earlier refusal.
            ZMUtil.enable = true;
            page.module.initAuth(key, page);
        }
        assertEquals(List.of(false, false, false), page.answers);
    }

    @Test
    public void theManifestKeyIsReadAndRefusedAndTheToastShown() throws Exception {
        Page page = new Page();
        ZMUtil.enable = true;
        ZMUtil.initAuth(page.activity);
        assertFalse(ZMUtil.enable);
        ZMUtil.showAuthState(page.activity);
        assertEquals("感谢您试用此插件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLicenceServerRefuses() throws Exception {
        Page page = new Page();
        LicenceServer server = new LicenceServer();
        List<Object> result = new ArrayList<>();
        try {
            ZMUtil.enable = true;
            ZMUtil.getInstance().check(page.activity, (enable, msg) -> {
                result.add(enable);
                result.add(msg);
            });
            // Waits at most 500 × 20 ms, 10 s, and stops as soon as the callback has added its two
            // values.
            for (int i = 0; i < 500 && result.isEmpty(); i++) {
                SimulatedPeripheral.waitMs(20);
            }
        } finally {
            // The server is stopped even when the check throws, so no other test finds it still
            // running.
            server.stop();
        }
        assertEquals(List.of(false, "nameSpace uni.UNIE80CCD8 has no licence for plugInStoreId YOUR_PLUGIN_STORE_ID"), result);
    }
}
