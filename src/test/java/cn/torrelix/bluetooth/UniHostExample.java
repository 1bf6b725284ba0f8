/*
 * Plays one page's session against BluetoothModule: it sets up a named, bonded device, makes the
 * usual calls in order and prints every answer as JSON. It then answers the permission dialog as a
 * user who grants everything.
 */
package cn.torrelix.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does the uni-app host's part for BluetoothModule under Robolectric, which plays the
 * phone and one bonded device, makes a page's calls and prints each answer as the page gets it.
 * Run it with: mvn -q test -Dtest=UniHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    private static UniJSCallback print(String call) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // fastjson writes the Result through its getters, so each line shows the flag, the
                // msg and any data.
                System.out.println(call + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Streamed answers print the same way as one-off ones.
                invoke(data);
            }
        };
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        // Setting the bonded list lets listBondedBT report the printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        BluetoothModule module = new BluetoothModule();
        // The module reaches the activity through this host instance, which is the part the
        // uni-app runtime plays on a phone.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.isSupport(print("isSupport"));
        module.openBT(print("openBT"));
        module.isOpen(print("isOpen"));
        module.listBondedBT(print("listBondedBT"));
        // If a permission is missing, the module asks the Activity, and the request shows up on
        // the shadow below.
        module.hasPermission(print("hasPermission"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // null means nothing was asked, so there is nothing to answer.
        if (request != null) {
            System.out.println("the Activity asks for " + Arrays.toString(request.requestedPermissions) + ", and the user grants them");
            // One grant for each permission asked, because Android's two arrays line up index by
            // index.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // The request's own code is passed back, so the module takes this as the answer to its
            // request and prints it through the hasPermission callback.
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }
}
