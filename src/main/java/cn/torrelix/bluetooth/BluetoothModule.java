/*
 * Exposes Bluetooth Classic operations to uni-app JavaScript pages: adapter checks, turning the
 * adapter on and off, permission requests, discovery, bonding, socket connections and writes. All
 * of these are delegated to the shared BTManager singleton. Most JS methods answer once through
 * the UniJSCallback they are given. Callbacks stored in fields (scan, received data, connection
 * status, bond) are fed later by the library's DiscoveryListener and EventObserver events and by a
 * bond-state BroadcastReceiver, using invokeAndKeepAlive so they can fire repeatedly. connect must
 * succeed before the send methods find a connection, and scan or bond events only reach JS while
 * their callback field is set.
 */
package cn.torrelix.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.torrelix.bluetooth.model.ExtendedBluetoothDevice;
import cn.torrelix.bluetooth.model.Result;
import cn.wandersnail.bluetooth.BTManager;
import cn.wandersnail.bluetooth.ConnectCallback;
import cn.wandersnail.bluetooth.Connection;
import cn.wandersnail.bluetooth.DiscoveryListener;
import cn.wandersnail.bluetooth.EventObserver;
import cn.wandersnail.bluetooth.UUIDWrapper;
import cn.wandersnail.bluetooth.WriteCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Registers itself in three roles: as the discovery listener in searchBT, as the connection
 * observer passed to createConnection in connect, and as the BondCallback held by the static
 * receiver. All three event streams therefore land in the callback fields below.
 */
public class BluetoothModule extends UniModule implements DiscoveryListener, EventObserver, BondCallback {
    /**
     * Set by searchBT. It is kept alive for the start and found-device events, then invoked a last
     * time and cleared by onDiscoveryStop or onDiscoveryError.
     */
    private UniJSCallback scanback;
    /**
     * Receives incoming data in onRead. It is set on connect success, by registerReceivedCallback
     * and by resetReceivedCallback, and cleared by unRegisterReceivedCallback. Only the latest
     * assignment is fed, so data from every connection goes to this one callback.
     */
    private UniJSCallback callback;
    /**
     * Fed by onConnectionStateChanged with connected or disconnected events; while it is null,
     * state changes are only logged.
     */
    private UniJSCallback connectStatusChangeCallback = null;
    /**
     * Callback for the current bond or unbond. It is fed by the receiver and by connection states
     * 2 and 3, is kept after completion, and is overwritten by the next pairBT, createBond or
     * removeBond.
     */
    private UniJSCallback bondback;
    /**
     * Written only in removeBond and never cleared here. It serves as a reference marker for the
     * identity test in BondFailed, not as a callback that gets invoked.
     */
    private UniJSCallback unbondback;
    /**
     * Held between requestPermissions and onRequestPermissionsResult for request code 1029, then
     * cleared.
     */
    private UniJSCallback permissionCallback;
    /**
     * Static, so the receiver registered on the application context is created and registered
     * once, when BTManager is first initialized. Each bond operation repoints its soft reference
     * to the module that called it.
     */
    private static MyBtReceiver btReceiver;
    /**
     * Initializes the shared BTManager and registers the bond-state receiver only on the first
     * call. Later calls return false and do nothing. Every JS entry point except the send methods
     * and the callback setters calls this first, so callers need no separate init step. The
     * receiver is registered once, on the application context so that it outlives the page, and
     * bond broadcasts reach the module instance that last started a bond or an unbond.
     */
    private boolean initAdapter() {
            // The check and the initialization run under one lock, so repeated calls on this
            // instance cannot register the receiver twice.
            synchronized (this) {
                if (BTManager.getInstance().isInitialized()){
                    return false;
                }
                // BTManager takes an Application, hence the cast of the application context.
                // Callers still check getBluetoothAdapter for null after this returns.
                BTManager.getInstance().initialize((Application) mUniSDKInstance.getContext().getApplicationContext());
                IntentFilter filter = new IntentFilter();
                // Passing this makes the first initializing module the BondCallback until a bond
                // method repoints the reference.
                btReceiver = new MyBtReceiver(this);
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                mUniSDKInstance.getContext().getApplicationContext().registerReceiver(btReceiver, filter);
                return true;
            }
    }

    /**
     * invokeAndKeepAlive keeps the JS callback usable, so one callback can receive bonding,
     * success and failure in turn. After removeBond, BOND_NONE means the unbond succeeded.
     */
    @Override
    public void BondFailed(BluetoothDevice device) {
        // Worked case: removeBond sets bondback and unbondback to the same callback, so the later
        // BOND_NONE yields a true Result. After pairBT alone the two references differ, and
        // BOND_NONE is reported as a false Result.
        if (null != bondback) {
            bondback.invokeAndKeepAlive(bondback == unbondback ? new Result(true, "取消配对成功") : new Result(false, "配对失败"));
        }
    }

    /**
     * Called by the receiver on BOND_BONDED. The receiver does not filter by device, so a bond
     * change of any device reaches the current bondback.
     */
    @Override
    public void BondSuccess(BluetoothDevice device) {
        if (null != bondback) {
            bondback.invokeAndKeepAlive(new Result(true, "成功配对"));
        }
    }

    /**
     * Forwards ACTION_BOND_STATE_CHANGED broadcasts to a BondCallback: BOND_BONDING to startBond,
     * BOND_BONDED to BondSuccess and BOND_NONE to BondFailed. Other states are ignored, including
     * the -1 default used when the extra is absent. The class is static and holds the callback
     * through a SoftReference, so the registered receiver does not keep a module strongly
     * reachable.
     */
    private static class MyBtReceiver extends BroadcastReceiver {
        /**
         * Not final: createBond, pairBT and removeBond replace it with a reference to the module
         * that started the operation.
         */
        private SoftReference<BondCallback> callbackSoftReference;

        public MyBtReceiver(BondCallback callback) {
            this.callbackSoftReference = new SoftReference<>(callback);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Broadcasts without a device extra are dropped by the check below.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()) && device != null) {
                    int bondStatus = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    if (bondStatus == BluetoothDevice.BOND_BONDING) {
                        if (callbackSoftReference.get() != null) {
                            callbackSoftReference.get().startBond(device);
                        }
                    } else if (bondStatus == BluetoothDevice.BOND_BONDED) {
                        if (callbackSoftReference.get() != null) {
                            callbackSoftReference.get().BondSuccess(device);
                        }
                    } else if (bondStatus == BluetoothDevice.BOND_NONE) {
                        if (callbackSoftReference.get() != null) {
                            callbackSoftReference.get().BondFailed(device);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports BOND_BONDING. invokeAndKeepAlive leaves bondback usable for the BondSuccess or
     * BondFailed that follows.
     */
    @Override
    public void startBond(BluetoothDevice device) {
        if (null != bondback) {
            bondback.invokeAndKeepAlive(new Result(true, "配对中"));
        }
    }

    /**
     * Answers whether a live socket exists for the mac and uuid in options, without creating one.
     * Checks fail in this order: no adapter, empty options, then an empty or malformed mac. The
     * key here is "mac", while connect and disconnect read "MACAddress".
     */
    @UniJSMethod(uiThread = true)
    public void checkConnect(JSONObject options, UniJSCallback checkback){
        if (null == checkback) {
            return;
        }
        initAdapter();

        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            checkback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        if (options == null || options.isEmpty()) {
            checkback.invoke(new Result(false, "options参数错误！"));
            return;
        }
        String mac = options.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            checkback.invoke(new Result(false, "蓝牙MAC地址不能为空！"));
            return;
        } else {
            // Accepts six hex pairs separated by ':', '/' or a whitespace character. For example
            // "00:11:22:AA:bb:CC" passes, while "001122AABBCC" or a five-pair address is rejected.
            // Each of the five later groups picks its own separator, so mixed separators also
            // pass.
            if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
                checkback.invoke(new Result(false, "蓝牙MAC地址不正确！"));
                return;
            }
        }
        String uid = options.getString("uuid");
        // An empty uuid selects the library default. Otherwise the string is lowercased and
        // parsed, and a malformed value makes UUID.fromString throw IllegalArgumentException out
        // of this method. The mac and uuid must match those used in connect for the lookup to find
        // that connection.
        Connection connection = BTManager.getInstance().getConnection(mac, TextUtils.isEmpty(uid) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uid.toLowerCase())));
        // A connection that exists but is released or not connected is reported as closed.
        if(null != connection && connection.isConnected() && !connection.isReleased()){
            checkback.invoke(new Result(true, "当前socket连接可用！"));
        }else{
            checkback.invoke(new Result(false, "当前socket连接已关闭，请重新连接！"));
        }
    }

    /**
     * BluetoothAdapter.disable only reports whether the request was accepted, and the adapter
     * turns off asynchronously. A true Result therefore does not mean Bluetooth is already off.
     */
    @UniJSMethod(uiThread = true)
    public void closeBT(UniJSCallback closeback){
        if (null == closeback) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() != null && BTManager.getInstance().getBluetoothAdapter().disable()) {
            closeback.invoke(new Result(true, "蓝牙关闭操作已执行"));
        } else {
            closeback.invoke(new Result(false, "蓝牙关闭失败"));
        }
    }

    /**
     * Creates or reuses the connection for MACAddress and uuid, then connects asynchronously.
     * connectback is answered from onFail or onSuccess. databack becomes the received-data
     * callback only on success.
     */
    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options, UniJSCallback connectback, UniJSCallback databack){
        if (null == connectback) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            connectback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        if (options == null || options.isEmpty()) {
            connectback.invoke(new Result(false, "options参数错误！"));
            return;
        }
        String mac = options.getString("MACAddress");
        if (TextUtils.isEmpty(mac)) {
            connectback.invoke(new Result(false, "蓝牙MAC地址不能为空！"));
            return;
        }else {
            if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
                connectback.invoke(new Result(false, "蓝牙MAC地址不正确！"));
                return;
            }
        }
        String uid = options.getString("uuid");
        // Passing this registers the module as EventObserver, so onRead and
        // onConnectionStateChanged for this connection arrive here.
        Connection connection = BTManager.getInstance().createConnection(mac, TextUtils.isEmpty(uid) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uid.toLowerCase())), this);
        if (null == connection) {
            connectback.invoke(new Result(false, "创建连接失败，请检查参数！"));
            return;
        } else {
            connection.connect(new ConnectCallback() {
                @Override
                public void onFail(String msg, Throwable e) {
                    connectback.invoke(new Result(false, "连接失败！", msg));
                }

                @Override
                public void onSuccess() {
                    // Assigned before success is reported, so data arriving once JS learns of the
                    // connection already has a receiver. A null databack clears any callback set
                    // earlier by registerReceivedCallback.
                    callback = databack;
                    connectback.invoke(new Result(true, "连接成功！"));
                }
            });
        }
    }

    /**
     * Starts bonding for options.mac. The outcome arrives later through bondback via the receiver,
     * not from this call. Options are validated before initAdapter runs.
     */
    @UniJSMethod(uiThread = true)
    public void createBond(JSONObject options, UniJSCallback crebondback){
        if (null == crebondback) {
            return;
        }
        if (options == null || options.isEmpty()) {
            crebondback.invoke(new Result(false, "options参数错误!"));
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            crebondback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        String mac = options.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            crebondback.invoke(new Result(false, "蓝牙mac不能为空!"));
            return;
        } else {
            // Only BOND_NONE proceeds. A device in BOND_BONDING gets the same already-paired
            // answer as a BOND_BONDED one.
            if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_NONE) {
                bondback = crebondback;
                // The static receiver may have been created by another module instance. Without
                // repointing it, bond events would reach that instance's bondback.
                btReceiver.callbackSoftReference = new SoftReference<>(this);
                BTManager.getInstance().createBond(mac);
            } else {
                crebondback.invoke(new Result(false, "该蓝牙设备已成功配对!"));
            }
        }
    }

    /**
     * Releases the connection matching MACAddress and uuid. It reports success without checking
     * whether such a connection existed.
     */
    @UniJSMethod(uiThread = true)
    public void disconnect(JSONObject options, UniJSCallback disconnectback){
        if (null == disconnectback) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            disconnectback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        if (options == null || options.isEmpty()) {
            disconnectback.invoke(new Result(false, "options参数错误！"));
            return;
        }
        String mac = options.getString("MACAddress");
        if (TextUtils.isEmpty(mac)) {
            disconnectback.invoke(new Result(false, "蓝牙MAC地址不能为空！"));
            return;
        } else {
            if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
                disconnectback.invoke(new Result(false, "蓝牙MAC地址不正确！"));
                return;
            }
        }
        String uid = options.getString("uuid");
        BTManager.getInstance().releaseConnection(mac, TextUtils.isEmpty(uid) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uid.toLowerCase())));
        disconnectback.invoke(new Result(true, "已断开连接！"));
    }

    /**
     * Releases every connection BTManager holds and always answers with a true Result once an
     * adapter exists.
     */
    @UniJSMethod(uiThread = true)
    public void disconnectAll(UniJSCallback disconnectback){
        if (null == disconnectback) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            disconnectback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        BTManager.getInstance().releaseAllConnections();
        disconnectback.invoke(new Result(true, "断开所有连接成功"));
    }

    /**
     * Collects the runtime permissions not yet granted and requests them in one dialog. The answer
     * arrives later in onRequestPermissionsResult under request code 1029. With all of them
     * granted it answers immediately. The cast requires the module's context to be an Activity.
     */
    @UniJSMethod(uiThread = true)
    public void hasPermission(UniJSCallback permissionback){
        if (null == permissionback) {
            return;
        }
        ArrayList<String> permissionlist = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only the scan permission is checked; if it is missing, the whole set is requested
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionlist.add(Manifest.permission.BLUETOOTH_SCAN);
                permissionlist.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                permissionlist.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissionlist.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionlist.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            // Below Android 12, discovery is gated by location permission, so each location
            // permission is checked on its own and only the ungranted ones are requested.
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionlist.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionlist.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        if (permissionlist.size() > 0) {
            // Stored before the request so the asynchronous result can be routed back. A second
            // call before the first result replaces it.
            permissionCallback = permissionback;
            // The code 1029 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissionlist.toArray(new String[0]), 1029);
        } else {
            permissionback.invoke(new Result(true, "已有权限！"));
        }

    }

    private DecimalFormat format = new DecimalFormat("0.00");
    /**
     * Log tag for the adapter, discovery and connection events logged below.
     */
    String TAG = "TORRELIX_BLUETOOTH_PRINT";

    /**
     * Runs synchronously and returns its Result directly rather than through a callback. It only
     * checks that BTManager holds at least one connection object; unlike checkConnect, it looks at
     * neither socket state nor address.
     */
    @UniJSMethod(uiThread = false)
    public Result isConnected(){
        Connection firstConnection = BTManager.getInstance().getFirstConnection();
        if(null != firstConnection){
            return new Result(true, "当前socket连接可用！");
        }else{
            return new Result(false, "当前socket连接已关闭，请重新连接！");
        }
    }

    @UniJSMethod(uiThread = true)
    public void isOpen(UniJSCallback isOpenback){
        if (null == isOpenback) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().isBluetoothOn()) {
            isOpenback.invoke(new Result(true, "蓝牙已打开"));
        } else {
            isOpenback.invoke(new Result(false, "蓝牙未打开"));
        }
    }

    /**
     * Support is judged by whether BTManager obtained a BluetoothAdapter after initialization.
     */
    @UniJSMethod(uiThread = true)
    public void isSupport(UniJSCallback supportback){
        if (null == supportback) {
            return;
        }
        initAdapter();
        if (null == BTManager.getInstance().getBluetoothAdapter()) {
            supportback.invoke(new Result(false, "不支持蓝牙！"));
        } else {
            supportback.invoke(new Result(true, "支持蓝牙！"));
        }
    }

    /**
     * Requires the adapter to exist and be enabled. Each bonded device is wrapped in
     * ExtendedBluetoothDevice, and the whole list goes out in one Result. An empty list still
     * yields a true Result.
     */
    @UniJSMethod(uiThread = true)
    public void listBondedBT(UniJSCallback lisBTback){
        if (null == lisBTback) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null || !BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            lisBTback.invoke(new Result(false, "请先打开蓝牙"));
        } else {
            ArrayList<ExtendedBluetoothDevice> data = new ArrayList<>();
            for (BluetoothDevice dev : BTManager.getInstance().getBluetoothAdapter().getBondedDevices()) {
                data.add(new ExtendedBluetoothDevice(dev));
            }
            lisBTback.invoke(new Result(true, "已配对列表", data));
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    /**
     * Only logs; JS is not told when the adapter turns on or off.
     */
    @Override
    public void onBluetoothAdapterStateChanged(int state) {
        Log.d(TAG, "onBluetoothAdapterStateChanged" + state);
    }

    /**
     * Bond progress goes to bondback, and link up or down goes to connectStatusChangeCallback.
     * States not listed are only logged. Both use invokeAndKeepAlive, so the same callbacks serve
     * every later change.
     */
    @Override
    public void onConnectionStateChanged(BluetoothDevice device, UUIDWrapper uuid, int newState) {
        Log.d(TAG, "onConnectionStateChanged" + newState);
        // Connection states: 0 disconnected, 2 pairing, 3 paired, 4 connected, 5 released
        switch (newState) {
            case 2:
                if (null != bondback)
                    bondback.invokeAndKeepAlive(new Result(true, "配对中"));
                break;
            case 3:
                if (null != bondback)
                    bondback.invokeAndKeepAlive(new Result(true, "成功配对"));
                break;
            case 0:
            // Disconnected and released are both reported to JS as the same disconnected event.
            case 5:
                if (null != connectStatusChangeCallback) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result(true, "ACTION_ACL_DISCONNECTED"));
                }
                break;
            case 4:
                if (null != connectStatusChangeCallback) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result(true, "ACTION_ACL_CONNECTED"));
                }
                break;
        }
    }

    /**
     * Called for each found device, with the RSSI copied onto the wrapper. No de-duplication is
     * done here.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        Log.d(TAG, "onDeviceFound");
        if (scanback != null) {
            ExtendedBluetoothDevice extdev = new ExtendedBluetoothDevice(device);
            extdev.setRssi(rssi);
            scanback.invokeAndKeepAlive(new Result(true, "发现蓝牙设备", extdev));
        }
    }

    /**
     * Ends the scan session. The plain invoke is the last answer, and clearing scanback drops any
     * later discovery events. The error code and cause go to JS under errorCode and errorMsg.
     */
    @Override
    public void onDiscoveryError(int error, String errorCause) {
        Log.d(TAG, "onDiscoveryError");
        if (scanback != null) {
            JSONObject obj = new JSONObject();
            obj.put("errorCode", error);
            obj.put("errorMsg", errorCause);
            scanback.invoke(new Result(true, "搜索失败", obj));
            scanback = null;
        }
    }

    /**
     * First event of a scan, kept alive for the device reports that follow.
     */
    @Override
    public void onDiscoveryStart() {
        Log.d(TAG, "onDiscoveryStart");
        if (null != scanback) {
            scanback.invokeAndKeepAlive(new Result(true, "开始搜索"));
        }
    }

    /**
     * Final scan event. After scanback is cleared, found devices are ignored until searchBT sets a
     * new callback. The module stays registered as discovery listener until stopSearch removes it.
     */
    @Override
    public void onDiscoveryStop() {
        Log.d(TAG, "onDiscoveryStop");
        if (null != scanback) {
            scanback.invoke(new Result(true, "停止搜索"));
            scanback = null;
        }
    }

    /**
     * Each read is forwarded at once, with no buffering, in three forms: hex from
     * ByteTool.Bytes2Hex, the raw array, and a String decoded with the platform default charset.
     */
    @Override
    public void onRead(BluetoothDevice device, UUIDWrapper uuid, byte[] data) {
        if (null != callback) {
            JSONObject dat = new JSONObject();
            dat.put("hexStr", ByteTool.Bytes2Hex(data));
            dat.put("value", data);
            dat.put("string", new String(data));
            callback.invokeAndKeepAlive(new Result(true, "读取成功！", dat));
        }
    }

    /**
     * Write outcomes are handled by the per-write WriteCallback in each send method, so this
     * observer hook is empty.
     */
    @Override
    public void onWrite(BluetoothDevice device, UUIDWrapper uuid, String message, byte[] data, boolean success) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1029, issued by hasPermission, is handled; other codes go to the superclass
        // alone.
        switch (requestCode) {
            case 1029:
                if (null != permissionCallback) {
                    // Only the first grant result decides the answer. On S and later that is
                    // BLUETOOTH_SCAN. Before S it is ACCESS_FINE_LOCATION when that was missing,
                    // otherwise ACCESS_COARSE_LOCATION. A cancelled request, with no results, is a
                    // refusal. The callback is then cleared, so a later result with the same code
                    // answers nothing.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permissionCallback.invoke(new Result(true, "已经获得权限！"));
                    } else {
                        permissionCallback.invoke(new Result(false, "权限被拒绝！"));
                    }
                    permissionCallback = null;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * BluetoothAdapter.enable is asynchronous. The second true Result means the request was
     * issued, not that Bluetooth is already on; isOpen can confirm it later.
     */
    @UniJSMethod(uiThread = true)
    public void openBT(UniJSCallback openback){
        if (null == openback) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() != null) {
            if (BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
                openback.invoke(new Result(true, "蓝牙已是打开状态"));
            } else {
                BTManager.getInstance().getBluetoothAdapter().enable();
                openback.invoke(new Result(true, "蓝牙打开操作已执行"));
            }
        } else {
            openback.invoke(new Result(false, "蓝牙打开失败"));
        }
    }

    /**
     * Same flow, options key and messages as createBond. Both set bondback and repoint the
     * receiver before calling BTManager.createBond.
     */
    @UniJSMethod(uiThread = true)
    public void pairBT(JSONObject options, UniJSCallback pairback){
        if (null == pairback) {
            return;
        }
        if (options == null || options.isEmpty()) {
            pairback.invoke(new Result(false, "options参数错误!"));
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            pairback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        String mac = options.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            pairback.invoke(new Result(false, "蓝牙mac不能为空!"));
            return;
        } else {
            if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_NONE) {
                bondback = pairback;
                btReceiver.callbackSoftReference = new SoftReference<>(this);
                BTManager.getInstance().createBond(mac);
            } else {
                pairback.invoke(new Result(false, "该蓝牙设备已成功配对!"));
            }
        }
    }

    /**
     * Replaces any earlier status callback. A null argument is ignored rather than clearing it;
     * unRegisterConnectStatusChangeCallback does the clearing.
     */
    @UniJSMethod(uiThread = true)
    public void registerConnectStatusChangeCallback(UniJSCallback registerback){
        if (null == registerback) {
            return;
        }
        connectStatusChangeCallback = registerback;
    }

    /**
     * Lets JS set the data callback before or after connecting. A later successful connect
     * overwrites it with that call's databack.
     */
    @UniJSMethod(uiThread = true)
    public void registerReceivedCallback(UniJSCallback receivedback){
        if (null == receivedback) {
            return;
        }
        callback = receivedback;
    }

    /**
     * Only a BOND_BONDED device proceeds. The removal outcome arrives through the receiver as
     * BOND_NONE.
     */
    @UniJSMethod(uiThread = true)
    public void removeBond(JSONObject options, UniJSCallback removeback){
        if (null == removeback) {
            return;
        }
        if (options == null || options.isEmpty()) {
            removeback.invoke(new Result(false, "options参数错误!"));
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            removeback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        String mac = options.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            removeback.invoke(new Result(false, "蓝牙mac不能为空!"));
            return;
        } else {
            if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_BONDED) {
                // With both fields pointing at removeback, the identity test in BondFailed is
                // true, so BOND_NONE reports success. A later pairBT or createBond reassigns only
                // bondback, which makes the test false again.
                bondback = unbondback = removeback;
                btReceiver.callbackSoftReference = new SoftReference<>(this);
                BTManager.getInstance().removeBond(mac);
            } else {
                removeback.invoke(new Result(false, "该蓝牙设备未成功配对!"));
            }
        }
    }

    /**
     * Synchronous; returns its Result directly. It refuses when BTManager holds no connection, so
     * unlike registerReceivedCallback it cannot set a callback before connecting.
     */
    @UniJSMethod(uiThread = false)
    public Result resetReceivedCallback(UniJSCallback callback){
        if(null == callback){
            return new Result(false, "回调不能为空，否则无法接受到数据！");
        }

        if (null == BTManager.getInstance().getFirstConnection()) {
            return new Result(false, "当前无可用连接，请确保是否已连接！");
        }
        this.callback = callback;
        return new Result(true, "重置回调成功！");
    }

    /**
     * Has three outcomes. With the adapter off, it requests enabling and answers with a failure,
     * so the caller retries once Bluetooth is on. When idle, scanback is stored and discovery
     * starts, with results flowing through onDiscoveryStart, onDeviceFound and onDiscoveryStop.
     * While a scan is already running, the call is refused.
     */
    @UniJSMethod(uiThread = true)
    public void searchBT(UniJSCallback serbtback){
        if (null == serbtback) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            serbtback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        if (!BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            BTManager.getInstance().getBluetoothAdapter().enable();
            serbtback.invoke(new Result(false, "扫描失败，请先开启蓝牙"));
        } else if (!BTManager.getInstance().isDiscovering()) {
            scanback = serbtback;
            BTManager.getInstance().addDiscoveryListener(this);
            BTManager.getInstance().startDiscovery();
        } else {
            serbtback.invoke(new Result(false, "正在扫描，请勿重复开始扫描"));
        }
    }

    /**
     * Writes to the most recently created connection from BTManager, not to a chosen address.
     * String.getBytes with US_ASCII turns characters outside ASCII into '?', so "é" is sent as
     * 0x3F. ascallback is answered from the WriteCallback.
     */
    @UniJSMethod(uiThread = true)
    public void sendAscallStr(String ascstr, UniJSCallback ascallback){
        if (null == ascallback) {
            return;
        }
        if (!TextUtils.isEmpty(ascstr)) {
            if (null == BTManager.getInstance().getLastConnection()) {
                ascallback.invoke(new Result(false, "请先连接！"));
                return;
            }
            BTManager.getInstance().getLastConnection().write(null, ascstr.getBytes(StandardCharsets.US_ASCII), new WriteCallback() {
                @Override
                public void onWrite(BluetoothDevice device, String uuid, byte[] value, boolean success) {
                    if (success) {
                        ascallback.invoke(new Result(true, "发送成功！"));
                    } else {
                        ascallback.invoke(new Result(false, "发送失败！请重新连接！"));
                    }
                }
            });
        } else {
            ascallback.invoke(new Result(false, "数据不能为空！"));
        }
    }

    /**
     * Takes shorts so JS can pass values 0 to 255 without signed-byte handling. Each value is
     * masked to its low 8 bits: 255 becomes byte -1 (0xFF), 256 becomes 0, and 300 becomes 44.
     */
    @UniJSMethod(uiThread = true)
    public void sendBytes(short[] shorts, UniJSCallback bytesback){
        if (null == bytesback) {
            return;
        }
        if (null == shorts || shorts.length == 0) {
            bytesback.invoke(new Result(false, "数据不能为空！"));
            return;
        } else {
            if (null == BTManager.getInstance().getLastConnection()) {
                bytesback.invoke(new Result(false, "请先连接！"));
                return;
            }
            byte[] bytes = new byte[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                bytes[i] = (byte) (shorts[i] & 0xFF);
            }
            BTManager.getInstance().getLastConnection().write(null, bytes, new WriteCallback() {
                @Override
                public void onWrite(BluetoothDevice device, String uuid, byte[] value, boolean success) {
                    if (success) {
                        bytesback.invoke(new Result(true, "发送成功！"));
                    } else {
                        bytesback.invoke(new Result(false, "发送失败！请重新连接！"));
                    }
                }
            });
        }
    }

    /**
     * Targets the connection named by mac and uuid rather than the last one. The payload comes
     * from the first non-empty field in this order: bytes, hexStr, utf8, gbk, ascii; later fields
     * are ignored. Only isConnected is checked here, not isReleased.
     */
    @UniJSMethod(uiThread = true)
    public void sendData(JSONObject options, UniJSCallback senback){
        if (senback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            senback.invoke(new Result(false, "options参数错误！"));
            return;
        }
        String mac = options.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            senback.invoke(new Result(false, "蓝牙MAC地址不能为空！"));
            return;
        } else {
            if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
                senback.invoke(new Result(false, "蓝牙MAC地址不正确！"));
                return;
            }
        }

        String uid = options.getString("uuid");
        Connection connection = BTManager.getInstance().getConnection(mac, TextUtils.isEmpty(uid) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uid.toLowerCase())));
        if (null == connection || !connection.isConnected()) {
            senback.invoke(new Result(false, "当前socket连接已关闭，请重新连接！"));
            return;
        }
        JSONArray bytes = options.getJSONArray("bytes");
        if (bytes != null && !bytes.isEmpty()) {
            byte[] bt = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++) {
                // JSONArray.getShort converts each element and the mask keeps its low byte, so
                // [72, 105] sends "Hi" and 511 sends 0xFF.
                bt[i] = (byte) (bytes.getShort(i) & 0xFF);
            }
            writeDataImpl(connection, bt, senback);
            return;
        } else {
            String hexStr = options.getString("hexStr");
            if (TextUtils.isEmpty(hexStr)) {
                String utf8Str = options.getString("utf8");
                if (TextUtils.isEmpty(utf8Str)) {
                    String gbkstr = options.getString("gbk");
                    if (TextUtils.isEmpty(gbkstr)) {
                        String ascstr = options.getString("ascii");
                        if (TextUtils.isEmpty(ascstr)) {
                            senback.invoke(new Result(false, "未发送有效数据，请至少填写一种有效格式"));
                            return;
                        } else {
                            writeDataImpl(connection, ascstr.getBytes(StandardCharsets.US_ASCII), senback);
                            return;
                        }
                    } else {
                        try {
                            // If the runtime lacks the GBK charset, the
                            // UnsupportedEncodingException is reported to JS instead of thrown.
                            writeDataImpl(connection, gbkstr.getBytes("gbk"), senback);
                            return;
                        } catch (UnsupportedEncodingException e) {
                            senback.invoke(new Result(false, "gbk转码失败！", e.getMessage()));
                            return;
                        }
                    }
                } else {
                    writeDataImpl(connection, utf8Str.getBytes(StandardCharsets.UTF_8), senback);
                    return;
                }
            } else {
                // A null or empty result from Hex2Bytes is reported as a hex-string error, and
                // nothing is written.
                byte[] buf = ByteTool.Hex2Bytes(hexStr);
                if (buf != null && buf.length != 0) {
                    writeDataImpl(connection, buf, senback);
                } else {
                    senback.invoke(new Result(false, "16进制字符串错误"));
                }
            }
        }
    }

    /**
     * Like sendAscallStr but encoded with GBK, so common Chinese characters take two bytes each.
     */
    @UniJSMethod(uiThread = true)
    public void sendGBKStr(String gbkStr, UniJSCallback gbkcallback){
        if (null == gbkcallback) {
            return;
        }
        if (!TextUtils.isEmpty(gbkStr)) {
            if (null == BTManager.getInstance().getLastConnection()) {
                gbkcallback.invoke(new Result(false, "请先连接！"));
                return;
            }
            try {
                BTManager.getInstance().getLastConnection().write(null, gbkStr.getBytes("gbk"), new WriteCallback() {
                    @Override
                    public void onWrite(BluetoothDevice device, String uuid, byte[] value, boolean success) {
                        if (success) {
                            gbkcallback.invoke(new Result(true, "发送成功！"));
                        } else {
                            gbkcallback.invoke(new Result(false, "发送失败！请重新连接！"));
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                gbkcallback.invoke(new Result(false, "发送失败！", e.getMessage()));
            }
        } else {
            gbkcallback.invoke(new Result(false, "数据不能为空！"));
        }
    }

    /**
     * Parses hexStr with ByteTool.Hex2Bytes before writing to the last connection. A null or empty
     * parse result is rejected without writing.
     */
    @UniJSMethod(uiThread = true)
    public void sendHexStr(String hexStr, UniJSCallback hexStrcallback){
        if (null == hexStrcallback) {
            return;
        }
        if (!TextUtils.isEmpty(hexStr)) {
            if (null == BTManager.getInstance().getLastConnection()) {
                hexStrcallback.invoke(new Result(false, "请先连接！"));
                return;
            }
            byte[] bytes = ByteTool.Hex2Bytes(hexStr);
            if (bytes == null || bytes.length == 0) {
                hexStrcallback.invoke(new Result(false, "16进制字符串错误"));
                return;
            }
            BTManager.getInstance().getLastConnection().write(null, bytes, new WriteCallback() {
                @Override
                public void onWrite(BluetoothDevice device, String uuid, byte[] value, boolean success) {
                    if (success) {
                        hexStrcallback.invoke(new Result(true, "发送成功！"));
                    } else {
                        hexStrcallback.invoke(new Result(false, "发送失败！请重新连接！"));
                    }
                }
            });
        } else {
            hexStrcallback.invoke(new Result(false, "数据不能为空！"));
        }
    }

    /**
     * String.getBytes() without a charset uses the platform default, which is UTF-8 on Android.
     */
    @UniJSMethod(uiThread = true)
    public void sendUtf8Str(String utf8Str, UniJSCallback utf8callback){
        if (null == utf8callback) {
            return;
        }
        if (!TextUtils.isEmpty(utf8Str)) {
            if (null == BTManager.getInstance().getLastConnection()) {
                utf8callback.invoke(new Result(false, "请先连接！"));
                return;
            }
            BTManager.getInstance().getLastConnection().write(null, utf8Str.getBytes(), new WriteCallback() {
                @Override
                public void onWrite(BluetoothDevice device, String uuid, byte[] value, boolean success) {
                    if (success) {
                        utf8callback.invoke(new Result(true, "发送成功！"));
                    } else {
                        utf8callback.invoke(new Result(false, "发送失败！请重新连接！"));
                    }
                }
            });
        } else {
            utf8callback.invoke(new Result(false, "数据不能为空！"));
        }
    }

    /**
     * Synchronous counterpart of registerConnectStatusChangeCallback. It reports a null argument
     * through its returned Result instead of ignoring it.
     */
    @UniJSMethod(uiThread = false)
    public Result setConnectStatusChangeCallback(UniJSCallback callback){
        if(null == callback){
            return new Result(false, "回调不能为空，否则无法接受到数据！");
        }
        connectStatusChangeCallback = callback;
        return new Result(true, "重置回调成功！");
    }

    /**
     * Removes this module as discovery listener and stops discovery only if it is running. It
     * takes no callback and answers nothing to JS.
     */
    @UniJSMethod(uiThread = true)
    public void stopSearch(){
        initAdapter();
        BTManager.getInstance().removeDiscoveryListener(this);
        if (BTManager.getInstance().isDiscovering()) {
            BTManager.getInstance().stopDiscovery();
        }

    }

    /**
     * Afterwards, connection state changes are only logged.
     */
    @UniJSMethod(uiThread = true)
    public void unRegisterConnectStatusChangeCallback() {
        connectStatusChangeCallback = null;
    }

    /**
     * Afterwards, onRead drops incoming data until a new callback is set.
     */
    @UniJSMethod(uiThread = true)
    public void unRegisterReceivedCallback(){
        callback = null;
    }
    /**
     * Shared write path for sendData. It passes null as the first write argument, as every send
     * method here does, and answers senback from the WriteCallback.
     */
    protected void writeDataImpl(Connection connection, byte[] bytes, UniJSCallback senback) {
        connection.write(null, bytes, new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice device, String uuid, byte[] value, boolean success) {
                if (success) {
                    senback.invoke(new Result(true, "发送成功！"));
                } else {
                    senback.invoke(new Result(false, "发送失败！请重新连接！"));
                }
            }
        });
    }
}
