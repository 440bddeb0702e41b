/*
 * Runs the app-side sequence once under Robolectric: switch Bluetooth and LE support on, build a
 * GoldenBLEDeviceManager whose callback prints every event, enable debug mode, set the profile,
 * scan, and let a ScaleStandIn scale advertise. Idling the main looper for 1500 ms lets the
 * connection, handshake and reading finish. Nothing is asserted; the printed lines are the result.
 */
package com.meldarix.weightscale.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.meldarix.api.BluetoothStatus;
import com.meldarix.weightscale.api.GoldenBLEDeviceManager;
import com.meldarix.weightscale.api.GoldenBLEDeviceManagerCallback;
import com.meldarix.weightscale.api.SEX_TYPE;
import com.meldarix.weightscale.api.WeightData;
import com.meldarix.weightscale.standin.ScaleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * An app's part: weighs once on a GSH231 scale played by the stand-in and prints what arrives.
 * Run alone with: mvn -B test -Dtest=ScaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    @Test
    public void weighOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Both must be on, or the callback hears "available false" or "support false" instead of a
        // weighing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // Every method prints one line, so the console shows which events arrive and in what
        // order.
        GoldenBLEDeviceManager manager = new GoldenBLEDeviceManager(app, new GoldenBLEDeviceManagerCallback() {
            public void onConnectStatusChange(BluetoothDevice device, BluetoothStatus status, int error_no) {
                System.out.println("status: " + status + " (" + error_no + ")");
            }

            public void onDiscoverDevice(BluetoothDevice device) {
                System.out.println("discovered: " + device.getName() + " " + device.getAddress());
            }

            public void showLogMessage(String message) {
                System.out.println("log: " + message);
            }

            public void onReceiveMeasurementData(BluetoothDevice device, WeightData w) {
                System.out.println("WeightData: weight=" + w.weight + " BMI=" + w.BMI + " BodyFatRate=" + w.BodyFatRate
                        + " WaterRate=" + w.WaterRate + " Muscle=" + w.Muscle + " Bone=" + w.Bone + " BMR=" + w.BMR
                        + " VisceralFatLevel=" + w.VisceralFatLevel + " ProteinRate=" + w.ProteinRate
                        + " SkeletalMuscle=" + w.SkeletalMuscle + " errorCode=" + w.errorCode);
            }

            public void onBluetoothAvailable(boolean isAvailable) {
                System.out.println("Bluetooth available: " + isAvailable);
            }

            public void onSupootBluetooth(boolean isSupport) {
                System.out.println("Bluetooth LE supported: " + isSupport);
            }
        });
        // Debug mode lets the handler's log line reach showLogMessage.
        manager.setDebugMode(true);
        // The profile is set before the scan, since the handlers take it up on the next scan.
        manager.setUserInfo(170, SEX_TYPE.SEX_ISMALE, 35);
        manager.scanLeDevice(true);

        new ScaleStandIn("GSH231", "AA:BB:CC:DD:EE:01", 70.4, 500).advertise();
        // 1500 ms covers the indication setup at 500 ms and the command write and reading at 1000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // Ends the connection once the reading has been printed.
        manager.disconnect();
    }
}
