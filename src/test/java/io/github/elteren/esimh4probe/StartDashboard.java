/*
 * The start: opens the dashboard as a user opens the app, with Robolectric as the host, and prints
 * what it shows. The phone state comes from -D options (see README). Left out of the test command,
 * since its name matches no test pattern; it runs with -Dtest=StartDashboard.
 */
package io.github.elteren.esimh4probe;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartDashboard {
    @Test
    public void open() throws Exception {
        Device.module("1".equals(System.getProperty("module", "1")));
        String lpa = System.getProperty("lpa", "priv");
        if (!"none".equals(lpa)) Device.installLpa("priv".equals(lpa));
        Device.sim2(TelephonyManager.class.getField("SIM_STATE_"
                + System.getProperty("sim2", "ABSENT")).getInt(null));
        MainActivity a = Device.open();
        System.out.println("==== dashboard ====\n" + Device.dump(a.getWindow().getDecorView()));
    }
}
