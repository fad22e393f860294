/*
 * Fragment paired with a handler that needs no controls: it only inflates a fixed layout and
 * ignores device state changes, so it neither reads nor sends any handler status.
 */
package lannolor.usbnmea.datahandlers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.handlers.DataHandlerFragment;

import lannolor.usbnmea.R;
import lannolor.usbnmea.UsbConnection;

public class EmptyHandlerFragment extends DataHandlerFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDeviceStateChanged(UsbConnection.DeviceState state, Object extra) {
        // nothing to do
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.fragment_empty_handler, container, false
        );
    }
}
