// Stand-in for the uni-app runtime, which loads this plug-in and is served by no registry: only what BluetoothModule uses.
package io.dcloud.feature.uniapp.bridge;

/** A JS function handed to a module: invoke answers once, invokeAndKeepAlive keeps it for more answers. */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
