/*
 * Reads the calls file line by line, echoes each line, and sends it through host. Host words drive
 * the simulated peripheral, the clock or answer. Any other word is a page method, which call finds
 * by reflection among the @UniJSMethod methods and invokes with printer in every callback slot.
 * The module must get its SDK instance before the first call. All-files access starts refused, so
 * the plug-in has to open the settings page that a later allow or deny answers.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.example.zhimible.ZhimiBLEModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import sim.SimulatedPeripheral;

/**
 * The start: does the uni-app host's part under Robolectric. It creates the module on an Activity,
 * runs the calls file given by -Dcalls (a method and its arguments as a JSON array a line, or a host
 * line: device, wait, allow, deny) and prints each answer of the plug-in as a line of JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * setup() takes the activity through create, start and resume, so the module gets a running
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowActivity shadowActivity = shadowOf(activity);
    private final ZhimiBLEModule module = new ZhimiBLEModule();
    private final SimulatedPeripheral peripheral = new SimulatedPeripheral();
    /**
     * getLastRequestedPermission keeps returning the same request, so remembering it stops a
     * second allow or deny from answering it again.
     */
    private ShadowActivity.PermissionsRequest answered;

    /**
     * Both methods print the same line, so the output doesn't show whether the page callback stays
     * alive; WriteMapNullValue keeps keys whose value is null.
     */
    private final UniJSCallback printer = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            System.out.println(JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println(JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
        }
    };

    @Test
    public void run() throws Exception {
        // Both SDK fields must point at the instance before any call, since the module reaches the
        // activity through them.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mWXSDKInstance = module.mUniSDKInstance;
        ShadowEnvironment.addExternalDir("sdcard");
        // Starting refused makes a storage check open the all-files-access page, which a later
        // allow or deny answers.
        allFilesAccess(false);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            // Splits into at most two parts, so a JSON array containing spaces stays whole, e.g.
            // `writeValue ["a", true]` gives "writeValue" and `["a", true]`.
            String[] words = line.trim().split("\\s+", 2);
            try {
                host(words);
            } catch (Exception e) {
                System.out.println("skipped: " + e);
            }
        }
    }

    private void host(String[] words) throws Exception {
        // Host arguments are plain words, e.g. "device CC:00:00:00:00:01 Echo-1 -40 133"; the
        // optional fourth number is 0 when absent.
        String[] args = words.length > 1 ? words[1].split("\\s+") : new String[0];
        switch (words[0]) {
            case "device":
                peripheral.device(args[0], args[1], Integer.parseInt(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 0);
                break;
            case "wait":
                SimulatedPeripheral.waitMs(Long.parseLong(args[0]));
                break;
            case "allow":
            case "deny":
                answer(words[0].equals("allow"));
                break;
            default:
                call(words[0], JSON.parseArray(words.length > 1 ? words[1] : "[]"));
        }
    }

    /** The user answers the all-files-access page or the permission request that the plug-in opened last. */
    private void answer(boolean allow) {
        // A page opened for a result is answered before any permission request, and taking it from
        // the shadow keeps it from being answered twice.
        ShadowActivity.IntentForResult page = shadowActivity.getNextStartedActivityForResult();
        if (page != null) {
            // The app op is set before the module is told, so its own recheck of the access sees
            // the answer.
            allFilesAccess(allow);
            module.onActivityResult(page.requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        if (request == null || request == answered) {
            throw new IllegalStateException("nothing to answer");
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting the permissions as well means later checkSelfPermission calls see them as
            // granted, not just this one result.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void allFilesAccess(boolean allow) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Calls the page method of that name and argument count, with a printing callback for each callback parameter. */
    private void call(String name, JSONArray json) throws Exception {
        // The first method that matches by name, annotation and count of non-callback parameters
        // is used, so overloads differ only in that count.
        for (Method method : ZhimiBLEModule.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A method (String, UniJSCallback) counts one callback, so it matches a one-element
            // JSON array.
            long callbacks = Arrays.stream(types).filter(UniJSCallback.class::equals).count();
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class) || types.length - callbacks != json.size()) {
                continue;
            }
            List<Object> args = new ArrayList<>();
            int next = 0;
            for (Class<?> type : types) {
                // JSON elements fill the non-callback slots in order; for (String, boolean,
                // UniJSCallback) with ["x", true], it passes "x", true and printer.
                args.add(type == UniJSCallback.class ? printer : json.getObject(next++, type));
            }
            method.invoke(module, args.toArray());
            return;
        }
        throw new NoSuchMethodException(name + " with " + json.size() + " arguments");
    }
}
