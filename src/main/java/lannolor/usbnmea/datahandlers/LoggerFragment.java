/*
 * Screen for the logger handler. Its three buttons become Logger.Status objects sent to the
 * handler through the activity, and it redraws labels and button states from the handler's status.
 * Choosing a file uses the system document picker. The result arrives in onActivityResult and is
 * sent as a Status that carries only a uri. Start and stop send a Status that carries only the log
 * state, so the handler keeps its uri. While started, a receiver listens for the logger's
 * status-change and error actions and asks the activity to refresh.
 */
package lannolor.usbnmea.datahandlers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.handlers.DataHandlerFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import lannolor.usbnmea.MainActivity;
import lannolor.usbnmea.R;
import lannolor.usbnmea.UsbConnection;

public class LoggerFragment extends DataHandlerFragment {
    /**
     * The default file name's timestamp, down to the second.
     */
    public final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_logger, container, false);
        root.findViewById(R.id.btnChangeOutput).setOnClickListener(this::chooseOutputFile);
        root.findViewById(R.id.btnStartLogging).setOnClickListener(this::requestStartLogging);
        root.findViewById(R.id.btnStopLogging).setOnClickListener(this::requestStopLogging);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("exampledev.usbnmea.datahandlers.logger.status_change");
        filter.addAction("exampledev.usbnmea.datahandlers.logger.error");
        // The receiver is registered on every start and unregistered on the matching stop.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.registerReceiver(statusReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister the receiver registered in onStart
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.unregisterReceiver(statusReceiver);
        }
    }

    public final void chooseOutputFile(View view) {
        // ACTION_CREATE_DOCUMENT lets the user create a new file and returns a uri the handler can
        // open for writing. CATEGORY_OPENABLE limits the choice to documents that can be opened as
        // streams.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");
        // The suggested name has the form log_yyyy_MM_dd_HH_mm_ss.nmea, taken from timestampFormat
        // at the moment of the click. The user can still edit it in the picker.
        intent.putExtra(
                Intent.EXTRA_TITLE,
                "log_"+ timestampFormat.format(Calendar.getInstance().getTime()) + ".nmea"
        );
        // This request code must match the check in onActivityResult, or the chosen file is
        // ignored.
        startActivityForResult(intent, 132);
    }

    public final void requestStartLogging(View view) {
        Logger.Status status = new Logger.Status();
        status.logStatus = Logger.LogStatus.Logging;
        // A null uri tells handleStatus to keep its current output, so starting reuses the file
        // picked earlier or the default that onDeviceStateChanged sent.
        status.outputUri = null;

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendToDataHandler(status);
        }
    }

    public final void requestStopLogging(View view) {
        Logger.Status status = new Logger.Status();
        status.logStatus = Logger.LogStatus.NotLogging;
        status.outputUri = null;

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendToDataHandler(status);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, meaning any result other than RESULT_OK, and any other request code
        // leave the output unchanged.
        if (requestCode == 132 // filechooser response
                && resultCode == Activity.RESULT_OK
                && data != null) {
            Uri uri = data.getData();

            Log.d("usbNmeaDebugging", "Setting file uri to: " + uri);

            Logger.Status status = new Logger.Status();
            // A null logStatus makes handleStatus change only the uri, so choosing a file never
            // starts or stops logging.
            status.logStatus = null;
            status.outputUri = uri;

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.sendToDataHandler(status);
                if(uri != null){
                    // The label is updated right away here rather than waiting for the next status
                    // refresh.
                    TextView tvOutput = mainActivity.findViewById(R.id.tvOutputDynamic);
                    tvOutput.setText(uri.getPath());
                }

            }

        }
    }

    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions lead to the same full refresh through the activity. The intent's extras
            // are never read.
            if (intent.getAction() == null) return;

            switch (intent.getAction()) {
                case "exampledev.usbnmea.datahandlers.logger.status_change":
                case "exampledev.usbnmea.datahandlers.logger.error":
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.updateStatus();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDeviceStateChanged(UsbConnection.DeviceState state, Object dataHandlerStatus){
        int status;
        String fileInfo;

        boolean stopLoggingEnabled;
        boolean chooseOutputEnabled;
        boolean startLoggingEnabled;

        // When disconnected, every button is disabled and the handler status is not consulted at
        // all, even if it is null.
        if(state == UsbConnection.DeviceState.Disconnected){
            fileInfo = "";
            status = R.string.LogStatusNotLogging;
            stopLoggingEnabled = false;
            startLoggingEnabled = false;
            chooseOutputEnabled = false;
        } else {
            // A missing status, or one of another class, returns before any view changes and
            // leaves the screen as it was.
            if(dataHandlerStatus == null) {
                Log.w("UsbNmea", "Data handler status is null");
                return;
            }

            if(!Logger.Status.class.isAssignableFrom(dataHandlerStatus.getClass())){
                Log.w("UsbNmea", "Data handler status is not of type logger status");
                return;
            }

            Logger.Status loggingStatus = (Logger.Status) dataHandlerStatus;
            // While logging, only Stop is enabled. Otherwise Start and Change output are enabled
            // and Stop is disabled, so the file cannot be switched from here mid-log.
            if (loggingStatus.logStatus == Logger.LogStatus.Logging) {
                status = R.string.LogStatusLogging;
                stopLoggingEnabled = true;
                startLoggingEnabled = false;
                chooseOutputEnabled = false;
            } else {
                status = R.string.LogStatusNotLogging;
                stopLoggingEnabled = false;
                startLoggingEnabled = true;
                chooseOutputEnabled = true;
            }

            Log.d("usbNmeaDebugging", "Update file uri: " + loggingStatus.outputUri);

            // With no output chosen yet, a timestamped file in app-specific external storage
            // becomes the default and is sent to the handler. If getActivity() is null here,
            // outputUri is still null and no output is shown.
            if(loggingStatus.outputUri == null && this.getActivity() != null) {
                // Each refresh that still sees a null uri builds a new name from the current
                // second. The result is log_ plus the timestamp plus .nmea, under
                // getExternalFilesDir(null).
                String logFilename = "log_" + timestampFormat.format(Calendar.getInstance().getTime()) + ".nmea";
                File publicDocuments = this.getActivity().getExternalFilesDir(null);
                File tempLogLocation = new File(publicDocuments, logFilename);
                fileInfo = tempLogLocation.getPath();

                Log.d("usbNmeaDebugging", "Update filepath null, setting to: " + fileInfo);

                // Only outputUri is filled, so handleStatus adopts the file and leaves the log
                // state as it is.
                Logger.Status setDefaultOutputStatus = new Logger.Status();
                setDefaultOutputStatus.outputUri = Uri.fromFile(tempLogLocation);

                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.sendToDataHandler(setDefaultOutputStatus);
                }

            } else {
                fileInfo = loggingStatus.outputUri == null ? "" : loggingStatus.outputUri.getPath();

            }
        }

        // Views are looked up through the activity's whole view tree, so a fragment with no
        // activity skips every view update.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            TextView tvOutput = mainActivity.findViewById(R.id.tvOutputDynamic);
            TextView tvStatus = mainActivity.findViewById(R.id.tvLogStatusDynamic);

            // status holds a string resource id, so setText(int) resolves it to the localized
            // text.
            tvStatus.setText(status);
            tvOutput.setText(fileInfo);

            View btnChangeOutput = mainActivity.findViewById(R.id.btnChangeOutput);
            View btnStartLogging = mainActivity.findViewById(R.id.btnStartLogging);
            View btnStopLogging = mainActivity.findViewById(R.id.btnStopLogging);

            btnChangeOutput.setEnabled(chooseOutputEnabled);
            btnStartLogging.setEnabled(startLoggingEnabled);
            btnStopLogging.setEnabled(stopLoggingEnabled);
        }
    }

}
