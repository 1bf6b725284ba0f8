// Replaces the classic-bluetooth library (cn.wandersnail), which no registry serves: only what BluetoothModule calls, on Android's Bluetooth API.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An RFCOMM connection to one device and service UUID. Connecting, reading and writing run off the
 * main thread; every answer and event is posted to the main thread.
 */
public class Connection {
    private final Context context;
    private final BluetoothDevice device;
    private final UUIDWrapper uuid;
    final EventObserver observer;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile int state;
    private volatile boolean released;
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    private Thread reader;

    Connection(Context context, BluetoothDevice device, UUIDWrapper uuid, EventObserver observer) {
        this.context = context;
        this.device = device;
        this.uuid = uuid;
        this.observer = observer;
    }

    /** Bonds the device first if it is not bonded, then opens the socket and reads until it ends. */
    public synchronized void connect(ConnectCallback callback) {
        if (isConnected()) {
            main.post(callback::onSuccess);
            return;
        }
        reader = new Thread(() -> {
            InputStream in;
            try {
                setState(1);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    setState(2);
                    bond();
                    setState(3);
                }
                BluetoothSocket opened = device.createRfcommSocketToServiceRecord(uuid.getUuid());
                socket = opened;
                opened.connect();
                out = opened.getOutputStream();
                in = opened.getInputStream();
            } catch (Exception e) {
                lost();
                main.post(() -> callback.onFail(e.getMessage(), e));
                return;
            }
            setState(4);
            main.post(callback::onSuccess);
            read(in);
        });
        reader.start();
    }

    private void bond() throws IOException, InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)) && bondState != BluetoothDevice.BOND_BONDING) {
                    ended.countDown();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        try {
            if (device.createBond() && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                ended.await();
            }
        } finally {
            context.unregisterReceiver(receiver);
        }
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new IOException("pairing failed");
        }
    }

    private void read(InputStream in) {
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = in.read(buffer)) > 0) {
                byte[] value = Arrays.copyOf(buffer, count);
                main.post(() -> observer.onRead(device, uuid, value));
            }
        } catch (IOException ignored) {
            // a read error ends the connection as the end of the stream does
        }
        lost();
    }

    /** A connection that failed or ended without being released is closed and disconnected. */
    private void lost() {
        if (!released) {
            closeSocket();
            setState(0);
        }
    }

    /** Writes in order; a write on a connection that isn't connected fails. */
    public void write(String tag, byte[] value, WriteCallback callback) {
        Runnable write = () -> {
            boolean success = false;
            try {
                if (isConnected()) {
                    out.write(value);
                    out.flush();
                    success = true;
                }
            } catch (IOException ignored) {
                // answered as a failed write
            }
            boolean written = success;
            main.post(() -> {
                if (callback != null) {
                    callback.onWrite(device, tag, value, written);
                } else {
                    observer.onWrite(device, uuid, tag, value, written);
                }
            });
        };
        if (released) {
            main.post(write);
        } else {
            writer.execute(write);
        }
    }

    public boolean isConnected() {
        return state == 4;
    }

    public boolean isReleased() {
        return released;
    }

    synchronized void release() {
        released = true;
        closeSocket();
        if (reader != null) {
            reader.interrupt();
        }
        writer.shutdown();
        setState(5);
    }

    private void setState(int newState) {
        state = newState;
        main.post(() -> observer.onConnectionStateChanged(device, uuid, newState));
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
