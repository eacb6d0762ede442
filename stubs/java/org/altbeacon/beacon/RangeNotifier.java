// Replacement for org.altbeacon.beacon.RangeNotifier (AltBeacon android-beacon-library, not served
// here): receives the beacons of a ranged region seen in one scan cycle.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
