// Replaces the classic-bluetooth library (cn.wandersnail), which no registry serves: only what BluetoothModule calls, on Android's Bluetooth API.
package cn.wandersnail.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one manager of a process: the adapter, discovery, bonds and the RFCOMM connections, which
 * are kept by address and UUID in the order they were made.
 */
public class BTManager {
    private static BTManager instance;
    private Application application;
    private BluetoothAdapter adapter;
    private final CopyOnWriteArrayList<DiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                for (Connection connection : connections()) {
                    connection.observer.onBluetoothAdapterStateChanged(state);
                }
                return;
            }
            for (DiscoveryListener listener : discoveryListeners) {
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    listener.onDiscoveryStart();
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    listener.onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                            intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    listener.onDiscoveryStop();
                }
            }
        }
    };

    public static synchronized BTManager getInstance() {
        if (instance == null) {
            instance = new BTManager();
        }
        return instance;
    }

    public boolean isInitialized() {
        return application != null;
    }

    /** Takes the default adapter, null on a machine without Bluetooth, and listens to the radio. */
    public synchronized void initialize(Application application) {
        this.application = application;
        adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        application.registerReceiver(receiver, filter);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isDiscovering() {
        return adapter != null && adapter.isDiscovering();
    }

    public void addDiscoveryListener(DiscoveryListener listener) {
        discoveryListeners.addIfAbsent(listener);
    }

    public void removeDiscoveryListener(DiscoveryListener listener) {
        discoveryListeners.remove(listener);
    }

    /** The found devices arrive as broadcasts; a refusal goes to the listeners' onDiscoveryError. */
    public void startDiscovery() {
        int errorCode = 1;
        String errorMsg = "the adapter refused to start discovery";
        try {
            if (adapter != null && adapter.startDiscovery()) {
                return;
            }
        } catch (SecurityException e) {
            errorCode = 2;
            errorMsg = e.getMessage();
        }
        for (DiscoveryListener listener : discoveryListeners) {
            listener.onDiscoveryError(errorCode, errorMsg);
        }
    }

    public void stopDiscovery() {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    public int getBondState(String mac) {
        return device(mac).getBondState();
    }

    public boolean createBond(String mac) {
        return device(mac).createBond();
    }

    /** BluetoothDevice.removeBond is hidden in the SDK, so it is called by reflection. */
    public boolean removeBond(String mac) {
        BluetoothDevice device = device(mac);
        try {
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** The connection kept for this device and UUID, made and kept if there is none; null without an adapter. */
    public synchronized Connection createConnection(String mac, UUIDWrapper uuid, EventObserver observer) {
        if (adapter == null) {
            return null;
        }
        String key = key(mac, uuid);
        Connection connection = connections.get(key);
        if (connection == null) {
            connection = new Connection(application, device(mac), uuid, observer);
            connections.put(key, connection);
        }
        return connection;
    }

    public synchronized Connection getConnection(String mac, UUIDWrapper uuid) {
        return connections.get(key(mac, uuid));
    }

    public synchronized Connection getFirstConnection() {
        List<Connection> kept = connections();
        return kept.isEmpty() ? null : kept.get(0);
    }

    public synchronized Connection getLastConnection() {
        List<Connection> kept = connections();
        return kept.isEmpty() ? null : kept.get(kept.size() - 1);
    }

    public synchronized void releaseConnection(String mac, UUIDWrapper uuid) {
        Connection connection = connections.remove(key(mac, uuid));
        if (connection != null) {
            connection.release();
        }
    }

    public synchronized void releaseAllConnections() {
        for (Connection connection : connections()) {
            connection.release();
        }
        connections.clear();
    }

    private synchronized List<Connection> connections() {
        return new ArrayList<>(connections.values());
    }

    private BluetoothDevice device(String mac) {
        return adapter.getRemoteDevice(address(mac));
    }

    private static String key(String mac, UUIDWrapper uuid) {
        return address(mac) + "/" + uuid;
    }

    /** Android takes an address in upper case with ':' between the pairs. */
    private static String address(String mac) {
        return mac.trim().toUpperCase(Locale.ROOT).replaceAll("[/\\s]", ":");
    }
}
