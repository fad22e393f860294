package core.handlers;

import androidx.fragment.app.Fragment;

import lannolor.usbnmea.UsbConnection;

/**
 * Settings fragment of a data handler, told of each device state change with the handler's status.
 */
public abstract class DataHandlerFragment extends Fragment {
    public abstract void onDeviceStateChanged(UsbConnection.DeviceState state, Object dataHandlerStatus);
}
