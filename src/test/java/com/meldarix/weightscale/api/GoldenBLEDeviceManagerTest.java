/*
 * Robolectric tests drive GoldenBLEDeviceManager against ScaleStandIn scales, each built from a
 * name, an address, a weight in kg and a resistance in ohm. The recorder turns each callback into
 * a string in events and each WeightData into an entry in readings, so tests compare exact
 * sequences and indexes. Time moves only when idle advances the main looper, which pins delays to
 * the millisecond. setUp turns Bluetooth and LE support on and sets a profile of 170 cm, male, age
 * 35; tearDown stops the scan and disconnects.
 */
package com.meldarix.weightscale.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.meldarix.api.BluetoothStatus;
import com.meldarix.weightscale.standin.ScaleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GoldenBLEDeviceManagerTest {

    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<WeightData> readings = new ArrayList<>();
    private GoldenBLEDeviceManager manager;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager = new GoldenBLEDeviceManager(app, recorder(events, readings));
        manager.setUserInfo(170, SEX_TYPE.SEX_ISMALE, 35);
    }

    @After
    public void tearDown() {
        manager.scanLeDevice(false);
        manager.disconnect();
    }

    /**
     * Builds a callback that writes into the given lists, so a second manager can record into its
     * own events list.
     */
    private static GoldenBLEDeviceManagerCallback recorder(List<String> events, List<WeightData> readings) {
        return new GoldenBLEDeviceManagerCallback() {
            public void onConnectStatusChange(BluetoothDevice device, BluetoothStatus status, int error_no) {
                events.add(status + " " + error_no);
            }

            public void onDiscoverDevice(BluetoothDevice device) {
                events.add("discover " + device.getAddress());
            }

            public void showLogMessage(String message) {
                events.add("log " + message);
            }

            public void onReceiveMeasurementData(BluetoothDevice device, WeightData wdata) {
                readings.add(wdata);
            }

            public void onBluetoothAvailable(boolean isAvailable) {
                events.add("available " + isAvailable);
            }

            public void onSupootBluetooth(boolean isSupport) {
                events.add("support " + isSupport);
            }
        };
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Scans before advertising, then idles 1500 ms, past the indication setup at 500 ms and the
     * command write and reading at 1000 ms.
     */
    private ScaleStandIn weigh(String name, double kg, double ohm) {
        ScaleStandIn scale = new ScaleStandIn(name, A, kg, ohm);
        manager.scanLeDevice(true);
        scale.advertise();
        idle(1500);
        return scale;
    }

    /**
     * Sets the profile before scanning and disconnects afterwards, so each call weighs on a fresh
     * connection; returns the newest reading.
     */
    private WeightData reading(double height, SEX_TYPE sex, int age, double kg, double ohm) {
        manager.setUserInfo(height, sex, age);
        weigh("GSH231", kg, ohm);
        manager.disconnect();
        return readings.get(readings.size() - 1);
    }

    @Test
    public void newestManagerGetsTheEvents() {
        List<String> newest = new ArrayList<>();
        GoldenBLEDeviceManager second = new GoldenBLEDeviceManager(app, recorder(newest, readings));
        second.scanLeDevice(true);
        new ScaleStandIn("GSH231", A, 70, 500).advertise();
        assertEquals(Arrays.asList("discover " + A, "BLE_STATUS_CONNECTING 0"), newest);
        assertTrue(events.isEmpty());
    }

    @Test
    public void scanReportsAndConnectsAScale() {
        // Exactly these three events: the reading goes to readings, and with debug mode off no log
        // line appears.
        weigh("0202B 00000000", 70, 500);
        assertEquals(Arrays.asList("discover " + A, "BLE_STATUS_CONNECTING 0", "BLE_STATUS_CONNECTED 0"), events);
    }

    @Test
    public void boundScanPassesOverOtherScales() {
        // The scale at A advertises first but is passed over; only B is reported, and A never gets
        // a GATT connection.
        ScaleStandIn other = new ScaleStandIn("GSH231", A, 70, 500);
        ScaleStandIn bound = new ScaleStandIn("GSH232", B, 70, 500);
        manager.scanLeDevice(true, B);
        other.advertise();
        bound.advertise();
        idle(100);
        assertEquals(Arrays.asList("discover " + B, "BLE_STATUS_CONNECTING 0", "BLE_STATUS_CONNECTED 0"), events);
        assertNull(other.gatt());
    }

    @Test
    public void stopClearsTheBindingAndTheScan() {
        manager.scanLeDevice(true, B);
        manager.scanLeDevice(false);
        // Stopping leaves no registered scan callback, and the next scale at A is reported, so the
        // binding to B is gone.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        weigh("GSH231", 70, 500);
        assertEquals("discover " + A, events.get(0));
    }

    @Test
    public void missingBluetoothIsReported100msLater() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.scanLeDevice(true);
        // Bluetooth off is reported after exactly 100 ms: nothing at 99 ms, then "available false"
        // at 100 ms.
        idle(99);
        assertTrue(events.isEmpty());
        idle(1);
        // With LE support off as well, "support false" comes instead of "available false", so
        // support is checked first.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        manager.scanLeDevice(true);
        idle(100);
        // With no adapter at all, stopping the scan must not fail either.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        manager.scanLeDevice(true);
        manager.scanLeDevice(false);
        idle(100);
        assertEquals(Arrays.asList("available false", "support false", "support false"), events);
    }

    @Test
    public void handshakeTurnsOnIndicationsThenWritesTheCommand() {
        ScaleStandIn scale = new ScaleStandIn("GSH231", A, 70, 500);
        manager.scanLeDevice(true);
        scale.advertise();
        // At 499 ms the configuration descriptor is still unset; at 500 ms it holds the indication
        // value.
        idle(499);
        BluetoothGattDescriptor config = scale.gatt().getServices().get(0)
                .getCharacteristic(UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb"))
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        assertNull(config.getValue());
        idle(1);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, config.getValue());
        assertTrue(readings.isEmpty());
        // 500 ms later the single command byte has been written and exactly one reading has
        // arrived.
        idle(500);
        assertArrayEquals(new byte[] {0x02}, shadowOf(scale.gatt()).getLatestWrittenBytes());
        assertEquals(1, readings.size());
    }

    @Test
    public void readingBecomesWeightData() {
        // Debug mode makes the handler's log line the fourth event, after discover, connecting and
        // connected.
        manager.setDebugMode(true);
        weigh("GSH231", 70.25, 512.7);
        WeightData d = readings.get(0);
        assertEquals(70.25, d.weight, 0);
        // BMI is weight over the square of the height in metres: 70.25 / (1.7 × 1.7) = 70.25 /
        // 2.89 ≈ 24.31.
        assertEquals(70.25 / (1.7 * 1.7), d.BMI, 1e-9);
        assertTrue(d.BodyFatRate > 0 && d.WaterRate > 0 && d.Muscle > 0 && d.Bone > 0 && d.BMR > 0 && d.SkeletalMuscle > 0);
        // ProteinRate is muscle minus the water mass (weight × WaterRate / 100), as a percentage
        // of weight.
        assertEquals((d.Muscle - d.weight * d.WaterRate / 100) / d.weight * 100, d.ProteinRate, 1e-9);
        assertEquals(MEASUREMENT_ERROR.NOERROR, d.errorCode);
        // Each field carries the value the handler logged; the resistance 512.7 ohm is truncated to 512.
        assertTrue(events.get(3), events.get(3).endsWith(" Weight=70.25 R=512 PBF=" + d.BodyFatRate + " Muscle=" + d.Muscle
                + " BMI=" + d.BMI + " BasalMetabolism=" + d.BMR + " Bone=" + d.Bone + " BodyWater=" + d.WaterRate
                + " VF=" + d.VisceralFatLevel));
    }

    @Test
    public void profileReachesTheHandlersOnTheNextScan() {
        // The profile set before the scan shows in the log as Gender=1 for a woman, with age 40
        // and height 160.0.
        manager.setDebugMode(true);
        manager.setUserInfo(160, SEX_TYPE.SEX_ISFEMALE, 40);
        weigh("GSH231", 70, 500);
        assertTrue(events.get(3), events.get(3).startsWith("log Gender=1 Age=40 Height=160.0 "));
    }

    @Test
    public void debugLogIsForwardedOnlyInDebugMode() {
        // The first weighing, with debug mode off, adds a reading but no log line; the second adds
        // both.
        weigh("GSH231", 70, 500);
        manager.disconnect();
        manager.setDebugMode(true);
        weigh("GSH231", 70, 500);
        assertEquals(2, readings.size());
        assertEquals(1, events.stream().filter(e -> e.startsWith("log ")).count());
    }

    @Test
    public void errorCodesCheckTheProfileBeforeTheImpedance() {
        // Height 110 fails before the zero impedance is looked at, and age 18 does the same;
        // height 111 and age 98 pass further below.
        assertEquals(MEASUREMENT_ERROR.HEIGHT_OUT_OF_RANGE, reading(110, SEX_TYPE.SEX_ISMALE, 35, 70, 0).errorCode);
        assertEquals(MEASUREMENT_ERROR.AGE_OUT_OF_RANGE, reading(170, SEX_TYPE.SEX_ISMALE, 18, 70, 0).errorCode);
        // With the profile in range the impedance is checked: 0, under 300 (299.9) and over 800
        // (801) each get their own code, while 800 itself is accepted further below.
        assertEquals(MEASUREMENT_ERROR.IMP_IS_ZERO, reading(170, SEX_TYPE.SEX_ISMALE, 35, 70, 0).errorCode);
        assertEquals(MEASUREMENT_ERROR.IMP_IS_LESS_THAN_300, reading(170, SEX_TYPE.SEX_ISMALE, 35, 70, 299.9).errorCode);
        assertEquals(MEASUREMENT_ERROR.IMP_IS_GREATER_THAN_800, reading(170, SEX_TYPE.SEX_ISMALE, 35, 70, 801).errorCode);
        // Protein under 5 % and at or under 0 % mark a reading abnormal.
        WeightData low = reading(111, SEX_TYPE.SEX_ISFEMALE, 98, 20, 800);
        assertTrue(low.ProteinRate > 0 && low.ProteinRate < 5);
        assertEquals(MEASUREMENT_ERROR.ABNORMAL_MEASUREMENT, low.errorCode);
        WeightData negative = reading(111, SEX_TYPE.SEX_ISFEMALE, 98, 5, 800);
        assertTrue(negative.ProteinRate <= 0);
        assertEquals(MEASUREMENT_ERROR.ABNORMAL_MEASUREMENT, negative.errorCode);
    }

    @Test
    public void visceralFatRoundsDownToHalfStepsWithAMinimumOf1() {
        // At 170 cm, 70 kg and 500 ohm, age 35 gives 8.5 and age 38 gives 9.0; 45 kg at 180 cm and
        // age 19 hits the floor of 1.0.
        assertEquals(8.5, reading(170, SEX_TYPE.SEX_ISMALE, 35, 70, 500).VisceralFatLevel, 0);
        assertEquals(9.0, reading(170, SEX_TYPE.SEX_ISMALE, 38, 70, 500).VisceralFatLevel, 0);
        assertEquals(1.0, reading(180, SEX_TYPE.SEX_ISMALE, 19, 45, 500).VisceralFatLevel, 0);
    }

    @Test
    public void skeletalMuscleOnlyFromGshScales() {
        // A 0202B 0001 reading carries 0 skeletal muscle, while a GSH232 reading carries a
        // positive value.
        weigh("0202B 0001", 70, 500);
        manager.disconnect();
        weigh("GSH232", 70, 500);
        assertEquals(0, readings.get(0).SkeletalMuscle, 0);
        assertTrue(readings.get(1).SkeletalMuscle > 0);
    }

    @Test
    public void lostLinkAndGattErrorAreReportedAsDisconnected() {
        BluetoothGatt gatt = weigh("GSH231", 70, 500).gatt();
        // A lost link closes the GATT and is reported as BLE_STATUS_DISCONNECTED 0, the fourth
        // event of the first weighing.
        shadowOf(gatt).notifyDisconnection(A);
        assertTrue(shadowOf(gatt).isClosed());
        BluetoothGatt second = weigh("GSH231", 70, 500).gatt();
        // A disconnect with GATT status 133 is also reported as disconnected, carrying 133, and
        // closes the GATT; at four events per weighing it is the eighth event.
        shadowOf(second.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(second).isClosed());
        assertEquals(Arrays.asList("BLE_STATUS_DISCONNECTED 0", "BLE_STATUS_DISCONNECTED 133"),
                Arrays.asList(events.get(3), events.get(7)));
    }

    @Test
    public void disconnectClosesAndReleasesTheConnection() {
        BluetoothGatt gatt = weigh("GSH231", 70, 500).gatt();
        // destroy closes the GATT and reports a disconnect; the next weighing opens a new GATT and
        // still yields a reading.
        manager.destroy();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("BLE_STATUS_DISCONNECTED 0", events.get(3));
        assertNotSame(gatt, weigh("GSH231", 70, 500).gatt());
        assertEquals(2, readings.size());
    }

    @Test
    public void sdkVersion() {
        assertEquals("1.0.4", manager.getSDKVersion());
    }
}
