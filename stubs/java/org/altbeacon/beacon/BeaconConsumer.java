// Replacement for org.altbeacon.beacon.BeaconConsumer (AltBeacon android-beacon-library, not served
// here): something bound to the BeaconManager; told when the manager is ready to range.
package org.altbeacon.beacon;

public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
