package com.evvovel.gatemate.ble;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.os.ParcelUuid;
import com.evvovel.gatemate.host.StandInGate;
import java.time.Duration;
import java.util.*;
import no.nordicsemi.android.support.v18.scanner.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class DbgScanTest {
  @Test public void scan() {
    StandInGate.install("C0:FF:EE:00:00:01", "GateMate", "0123456789abcdef".getBytes());
    List<ScanFilter> f = new ArrayList<>();
    f.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("00001804-0000-1000-8000-00805F9B34FB")).build());
    ScanSettings s = new ScanSettings.Builder().setScanMode(2).setReportDelay(1000L).setUseHardwareBatchingIfSupported(false).build();
    BluetoothLeScannerCompat.getScanner().startScan(f, s, new ScanCallback() {
      public void onScanResult(int t, ScanResult r) { System.out.println("DBG result " + r); }
      public void onBatchScanResults(List<ScanResult> r) { System.out.println("DBG batch " + r); }
      public void onScanFailed(int e) { System.out.println("DBG failed " + e); }
    });
    System.out.println("DBG started");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
  }
}
