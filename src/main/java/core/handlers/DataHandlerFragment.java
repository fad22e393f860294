package core.handlers;

import androidx.fragment.app.Fragment;

import lannolor.usbnmea.MainActivity;
import lannolor.usbnmea.UsbConnection;

/**
 * Settings fragment of a data handler, told of each device state change with the handler's status.
 */
public abstract class DataHandlerFragment extends Fragment {
    /**
     * dataHandlerStatus is whatever the handler's getStatus gives, and for most handlers that is
     * null.
     */
    public abstract void onDeviceStateChanged(UsbConnection.DeviceState state, Object dataHandlerStatus);

    @Override
    public void onStart() {
        super.onStart();
        // A fragment swapped in by the spinner is told the current state at once, not only on the
        // next status event.
        MainActivity mainActivity = (MainActivity) getActivity();
        // A fragment started before it is attached has no activity, so nothing is asked for.
        if (mainActivity != null) {
            mainActivity.updateStatus();
        }
    }
}
