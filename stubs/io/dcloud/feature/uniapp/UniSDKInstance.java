// Stand-in for the uni-app runtime, which loads this plug-in and is served by no registry: only what BluetoothModule uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

/** The page instance that a module serves; its context is the host Activity. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
