// Replacement for org.altbeacon.beacon.Beacon (AltBeacon android-beacon-library, not served here):
// one decoded advertisement: its identifiers, signal strength, calibrated power and the address of
// the device that sent it.
package org.altbeacon.beacon;

import java.util.List;

public class Beacon {
    private final List<Identifier> identifiers;
    private final int rssi;
    private final int txPower;
    private final String bluetoothAddress;

    Beacon(List<Identifier> identifiers, int rssi, int txPower, String bluetoothAddress) {
        this.identifiers = identifiers;
        this.rssi = rssi;
        this.txPower = txPower;
        this.bluetoothAddress = bluetoothAddress;
    }

    Identifier getIdentifier(int i) {
        return i < identifiers.size() ? identifiers.get(i) : null;
    }

    public Identifier getId1() {
        return getIdentifier(0);
    }

    public Identifier getId2() {
        return getIdentifier(1);
    }

    public Identifier getId3() {
        return getIdentifier(2);
    }

    public int getRssi() {
        return rssi;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /** Metres, from the path loss between the calibrated power at 1 m and the received signal. */
    public double getDistance() {
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }
}
