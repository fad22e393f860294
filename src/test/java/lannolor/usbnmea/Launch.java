/*
 * Opens whatever activity the app's launch intent names, which must be MainActivity or a subclass
 * of it, and prints the USB status, baud rate, chosen handler and settings fragment that it shows;
 * nothing is asserted.
 */
package lannolor.usbnmea;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the host opens the app's launcher activity and prints what its main screen shows.
 * Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the launcher activity is not a MainActivity.
        Class<? extends MainActivity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        // setup takes the activity through create, start and resume, as a real launch would.
        MainActivity activity = Robolectric.buildActivity(activityClass, intent).setup().get();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_datahandler_settings);
        System.out.println("USB status:   " + ((TextView) activity.findViewById(R.id.tvUsbStatusDynamic)).getText());
        System.out.println("Baud rate:    " + ((Spinner) activity.findViewById(R.id.spnBaudrate)).getSelectedItem());
        System.out.println("Data handler: " + ((Spinner) activity.findViewById(R.id.spnDataHandler)).getSelectedItem());
        System.out.println("Settings:     " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
    }
}
