/*
 * Runs the radio app's startup path under Robolectric and streams its Android log to the console.
 * It first sets up telephony shadows for one active SIM, subscription 1 in slot 0, which is both
 * the active and the default data subscription. It also registers two vendor HAL objects under
 * their service names. Next it delivers locked-boot-completed straight to BootReceiver, takes the
 * service intent the receiver started, and creates and starts RadioService from it. The service
 * then runs for RUN_MS of simulated uptime, after which the sensor HAL's recorded state is printed
 * and the service is destroyed.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bytedance.radioservice.BootReceiver;
import com.bytedance.radioservice.PublishingServiceManager;
import com.bytedance.radioservice.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import vendor.bytedance.modemcap.IModemCapture;
import vendor.bytedance.modemcap.ModemCaptureHal;
import vendor.bytedance.wwansensor.ISensorNotify;
import vendor.bytedance.wwansensor.SensorNotifyHal;

/**
 * The radio app on the Android stand-in: boot completes, the boot receiver asks for RadioService,
 * Android creates and starts it, it runs for a few seconds and is stopped; the app's log goes to
 * the console. Not a test: run it with -Dtest=RadioAppExample (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublishingServiceManager.class)
public class RadioAppExample {
    /**
     * Run length in simulated uptime milliseconds. The loop advances the clock 100 ms per pass, so
     * it makes about 30 passes.
     */
    private static final long RUN_MS = 3000;

    @Test
    public void run() {
        // Sends android.util.Log output, including the app's, to standard output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // One SIM in slot 0 carries data.
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Maps subscription 1 back to the same TelephonyManager, so a per-subscription
        // TelephonyManager for id 1 answers like the default one.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSubscriptionManager.setActiveDataSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        // The vendor HALs that the app looks up, as the phone has them.
        SensorNotifyHal sensorHal = new SensorNotifyHal();
        // Registered under the "<interface>/default" names through which the app looks the HALs
        // up.
        ShadowServiceManager.addBinderService("vendor.bytedance.wwansensor.ISensorNotify/default",
                ISensorNotify.class, sensorHal);
        ShadowServiceManager.addBinderService("vendor.bytedance.modemcap.IModemCapture/default",
                IModemCapture.class, new ModemCaptureHal());

        // onReceive is called directly rather than through a broadcast; the receiver's
        // startService is recorded by the application shadow instead of being run.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // Returns null if the receiver started no service, in which case the next line throws.
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("[radio] boot asks for " + start.getComponent().getClassName());
        // create() runs onCreate, then startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1.
        ServiceController<RadioService> service =
                Robolectric.buildService(RadioService.class, start).create().startCommand(0, 1);
        long end = SystemClock.uptimeMillis() + RUN_MS;
        while (SystemClock.uptimeMillis() < end) {
            // idleFor runs main-looper work that is due within 100 ms and advances SystemClock,
            // which is what eventually ends the loop.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                // The real sleep gives threads outside the looper wall-clock time to run, so the
                // whole loop takes about 3 seconds.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the run early rather than losing the
                // interrupt.
                Thread.currentThread().interrupt();
                break;
            }
        }
        System.out.println("[radio] sensor HAL: clients " + sensorHal.getClientCount()
                + ", subway sensor on " + sensorHal.isSensorOn(1)
                + ", DB updates " + sensorHal.getDbUpdates().size());
        // destroy() runs the service's onDestroy.
        service.destroy();
        System.out.println("[radio] stopped");
    }
}
