// Stand-in for the uni-app runtime, which loads this plug-in and is served by no registry: only what BluetoothModule uses.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Base of a native module: the runtime sets the instance and forwards the Activity's events. */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResume() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
