/*
 * Checks the main screen of a fresh launch with no saved preferences: not connected, 115200 baud,
 * the Empty handler out of four choices with its own settings fragment, and only the start button
 * enabled.
 */
package lannolor.usbnmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lannolor.usbnmea.datahandlers.EmptyHandlerFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsNotConnectedWithSavedDefaults() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("not connected", ((TextView) activity.findViewById(R.id.tvUsbStatusDynamic)).getText().toString());
        assertEquals("115200", ((Spinner) activity.findViewById(R.id.spnBaudrate)).getSelectedItem());
        assertEquals("Empty", ((Spinner) activity.findViewById(R.id.spnDataHandler)).getSelectedItem());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spnDataHandler)).getCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_datahandler_settings)
                instanceof EmptyHandlerFragment);
        assertTrue(activity.findViewById(R.id.btnStartUsb).isEnabled());
        assertFalse(activity.findViewById(R.id.btnStopUsb).isEnabled());
        // The rate spinner stays locked until its checkbox is ticked.
        assertFalse(activity.findViewById(R.id.spnBaudrate).isEnabled());
    }
}
