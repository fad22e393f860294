/*
 * Shows the satellite sky plot and how long ago it was last updated. A receiver registered in
 * onCreateView reacts to Skyplot's RECEIVED_DATA broadcast: it fetches the data handler's status
 * through the activity's connection binder and passes the satellites to SkyplotView. A runnable
 * posted again every 50 ms on the main looper writes the milliseconds since that update.
 * onDestroyView cancels the runnable and unregisters the receiver, so these two methods must stay
 * paired.
 */
package lannolor.usbnmea.datahandlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import core.handlers.DataHandler;
import core.handlers.DataHandlerFragment;

import java.util.Calendar;
import java.util.Date;

import lannolor.usbnmea.MainActivity;
import lannolor.usbnmea.R;
import lannolor.usbnmea.UsbConnection;

public class SkyplotFragment extends DataHandlerFragment {
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;

            if (intent.getAction().equals(Skyplot.REPLIES.RECEIVED_DATA)) {
                if (activity == null) return;
                Object obj = null;
                // The status is read only while the service binder is alive; otherwise obj stays
                // null and the update is skipped with a warning.
                if (activity.connectionBinder != null && activity.connectionBinder.pingBinder()) {
                    DataHandler dataHandler = activity.connectionBinder.connection.dataHandler;
                    if (dataHandler != null)
                        obj = dataHandler.getStatus();
                }

                if (obj == null) {
                    Log.w("UsbNmea", "Data handler status is null");
                    return;
                } else {
                    // Guards against a different data handler being active, one whose status is
                    // another type.
                    if (Skyplot.SatelliteData.class.isAssignableFrom(obj.getClass())) {
                        Skyplot.SatelliteData sats = (Skyplot.SatelliteData) obj;

                        SkyplotView skyplotView = activity.findViewById(R.id.skyplotView);
                        skyplotView.configure(sats.satellites, sats.activeIds);

                        // Start point for the age shown by refreshAge.
                        lastUpdate = Calendar.getInstance().getTime();

                        // Reset the age to zero
                        ((TextView)activity.findViewById(R.id.tvSkyplotAgeDynamic)).setText("0");
                    }
                    else {
                        Log.w("UsbNmea", "Data handler status is not of type satellite data");
                        return;
                    }
                }

            }
        }
    };

    public Runnable refreshRunnable;

    public MainActivity activity;

    public Date lastUpdate;

    public SkyplotFragment() {

    }

    private void refreshAge() {
        if (lastUpdate != null) {
            // Age in milliseconds, e.g. an update 1.2 s ago shows 1200; nothing is written before
            // the first update.
            long now = Calendar.getInstance().getTime().getTime();
            long diff = now - lastUpdate.getTime();

            ((TextView) activity.findViewById(R.id.tvSkyplotAgeDynamic)).setText(String.valueOf(diff));
        }

        // Posts itself again, so the loop keeps running until onDestroyView removes it.
        handler.postDelayed(refreshRunnable, 50);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_skyplot, container, false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Skyplot.REPLIES.RECEIVED_DATA);
        activity = (MainActivity) getActivity();
        if (activity != null)
            activity.registerReceiver(receiver, filter);

        // Cancels a loop left over from an earlier view, so only one loop runs.
        if (refreshRunnable != null)
            handler.removeCallbacks(refreshRunnable);

        refreshRunnable = this::refreshAge;

        handler.postDelayed(refreshRunnable, 50);

        ((TextView)parentView.findViewById(R.id.tvSkyplotAgeDynamic)).setText("");

        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the refresh loop and unregisters the receiver registered in onCreateView.
        if (refreshRunnable != null)
            handler.removeCallbacks(refreshRunnable);
        if (activity != null)
            activity.unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDeviceStateChanged(UsbConnection.DeviceState deviceState, Object object) {

    }
}
