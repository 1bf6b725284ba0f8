// Replaces the classic-bluetooth library (cn.wandersnail), which no registry serves: only what BluetoothModule calls, on Android's Bluetooth API.
package cn.wandersnail.bluetooth;

import java.util.UUID;

/** The service UUID of an RFCOMM connection. */
public final class UUIDWrapper {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final UUID uuid;

    private UUIDWrapper(UUID uuid) {
        this.uuid = uuid;
    }

    /** The serial port profile. */
    public static UUIDWrapper useDefault() {
        return new UUIDWrapper(SERIAL_PORT);
    }

    public static UUIDWrapper useCustom(UUID uuid) {
        return new UUIDWrapper(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UUIDWrapper && uuid.equals(((UUIDWrapper) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
