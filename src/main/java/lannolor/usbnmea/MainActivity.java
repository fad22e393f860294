/*
 * Runs the screen that starts and stops a USB connection service, picks its baud rate and the data
 * handler that consumes its data, and shows and saves the service's messages. The screen is
 * rebuilt from the service in updateStatus. That runs on bind, on disconnect and on status-change
 * broadcasts, while error broadcasts append straight to the message box. Choices are kept in
 * activity preferences under "baudrate", "dataHandler" and "usbConnectionEnabled", so onCreate can
 * restore the spinners and rebind. The shared connectionBinder field is the handle to the service,
 * and it is checked for null and pinged before most uses.
 */
package lannolor.usbnmea;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import core.handlers.DataHandler;
import core.handlers.DataHandlerFragment;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import lannolor.usbnmea.datahandlers.EmptyHandler;
import lannolor.usbnmea.datahandlers.EmptyHandlerFragment;
import lannolor.usbnmea.datahandlers.Logger;
import lannolor.usbnmea.datahandlers.LoggerFragment;
import lannolor.usbnmea.datahandlers.MockLocation;
import lannolor.usbnmea.datahandlers.Skyplot;
import lannolor.usbnmea.datahandlers.SkyplotFragment;

public class MainActivity extends AppCompatActivity {

	/**
	 * Static registry holding the label string resource of each handler class; its key set fills
	 * the spinner, and updateStatus maps the service's handler class back to a label through it.
	 */
	public final static HashMap<Class<? extends DataHandler>, Integer> handlerLabelIds = new HashMap<>();
	/**
	 * Settings fragment to show for each handler class; MockLocation reuses EmptyHandlerFragment,
	 * and a class with no entry falls back to EmptyHandlerFragment in the spinner listener.
	 */
	public final static HashMap<Class<? extends DataHandler>, Class<? extends DataHandlerFragment>> handlerFragments = new HashMap<>();

	/**
	 * Timestamp for saved file names; "SS" pads milliseconds to at least two digits, so 7 ms gives
	 * "07" and 123 ms stays "123".
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SS", Locale.getDefault());

	public SharedPreferences preferences;
	/**
	 * Null while unbound; it is cleared by hand before each unbindService and when a ping fails,
	 * which is why service access checks null and pingBinder first.
	 */
	public UsbConnection.LocalBinder connectionBinder = null;
	public ArrayAdapter<String> dataHandlerAdapter;
	/**
	 * Reverse of handlerLabelIds, filled in onCreate from the resolved label strings; spinner
	 * entries and the saved dataHandler preference are labels, so this turns them back into
	 * classes.
	 */
	public final HashMap<String,Class<? extends DataHandler>> labelToHandler = new HashMap<>();

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			connectionBinder = (UsbConnection.LocalBinder) iBinder;
			// A service without a handler takes the spinner's selection, which onCreate restored
			// from preferences; a service that already has one keeps it, and updateStatus then
			// moves the spinner to match.
			if (connectionBinder.connection.getDataHandlerClass() == null) {
				String spinnerEntry = String.valueOf(((Spinner) findViewById(R.id.spnDataHandler)).getSelectedItem());
				if (labelToHandler.containsKey(spinnerEntry)) {
					Class<? extends DataHandler> dataHandlerClass = labelToHandler.get(spinnerEntry);
					connectionBinder.connection.setDataHandler(dataHandlerClass);
				}
			}
			updateStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d("usbNmeaDebugging", "serviceConnection disconnected");
			connectionBinder = null;
			updateStatus();
		}
	};

	public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A switch on a null String throws NullPointerException, hence this guard.
			if (intent.getAction() == null)
				return;
			switch (intent.getAction()) {
				case "lannolor.usbnmea.usb.reply.status_change":
					updateStatus();
					break;
				case "lannolor.usbnmea.usb.reply.error":
					// Appends one line in the same "(timestamp) text" form that updateStatus uses,
					// without rebuilding the whole box; the next updateStatus replaces it with the
					// service's list.
					UsbConnection.ErrorMessage errorMessage = (UsbConnection.ErrorMessage) intent.getSerializableExtra("error");
					((TextView) findViewById(R.id.tvMessagesDynamic)).append(String.format("(%s) %s\n", errorMessage.timestamp, errorMessage.error));
			}
		}
	};

	static {
		// Four handlers are registered; adding one needs an entry here and in handlerFragments, or
		// it gets no label and the fallback fragment.
		handlerLabelIds.put(EmptyHandler.class, R.string.DataHandlerEmpty);
		handlerLabelIds.put(Logger.class, R.string.DataHandlerFileLogger);
		handlerLabelIds.put(MockLocation.class, R.string.DataHandlerMockLocation);
		handlerLabelIds.put(Skyplot.class, R.string.DataHandlerSkyplot);

		handlerFragments.put(EmptyHandler.class, EmptyHandlerFragment.class);
		handlerFragments.put(Logger.class, LoggerFragment.class);
		handlerFragments.put(MockLocation.class, EmptyHandlerFragment.class);
		handlerFragments.put(Skyplot.class, SkyplotFragment.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A USB detach intent that opens a second instance on top of an existing task closes it at
		// once, before any layout, receiver or binding is set up.
		if (!isTaskRoot()
				&& getIntent() != null
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_main);

		//The spinners stay disabled until their checkbox enables them
		findViewById(R.id.spnBaudrate).setEnabled(false);
		findViewById(R.id.spnDataHandler).setEnabled(false);

		//Fill the adapter for the dropdown spinner with the available data handlers
		dataHandlerAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
		// HashMap iteration order, not the order of the puts, decides the order of spinner
		// entries; each label also goes into labelToHandler.
		for (Class<? extends DataHandler> dataHandler : handlerLabelIds.keySet()) {
			String label = getString(handlerLabelIds.get(dataHandler));
			dataHandlerAdapter.add(label);
			labelToHandler.put(label, dataHandler);
		}
		((Spinner)findViewById(R.id.spnDataHandler)).setAdapter(dataHandlerAdapter);

		//Listen to USB notification events
		IntentFilter filter = new IntentFilter();
		filter.addAction("lannolor.usbnmea.usb.reply.error");
		filter.addAction("lannolor.usbnmea.usb.reply.status_change");
		registerReceiver(usbReceiver, filter);

		// Bind the usb connection service if it was left enabled
		preferences = super.getPreferences(Context.MODE_PRIVATE);
		// True after onStartUsbClick and false after onStopUsbClick, so reopening the activity
		// rebinds a service that was left running.
		boolean usbConnectionEnabled = preferences.getBoolean("usbConnectionEnabled", false);
		Log.d("usbNmeaDebugging", "usbConnectionEnabled onCreate: " + usbConnectionEnabled);
		if (usbConnectionEnabled) {
			bindService(new Intent(MainActivity.this, UsbConnection.class), serviceConnection, BIND_AUTO_CREATE);
		}

		// Set the spinner on the latest baudrate used
		int preferedBaudrate = preferences.getInt("baudrate", 115200);
		String[] baudrates = getResources().getStringArray(R.array.baudrates);
		for (int i = 0; i < baudrates.length; i++) {
			if (Integer.parseInt(baudrates[i]) == preferedBaudrate) {
				((Spinner) findViewById(R.id.spnBaudrate)).setSelection(i);
				break;
			}
		}

		// Set the spinner to reflect the latest active data handler
		String preferedDataHandler = preferences.getString("dataHandler", getString(R.string.DataHandlerEmpty));
		int spinnerIndexDataHandler = dataHandlerAdapter.getPosition(preferedDataHandler);
		((Spinner)findViewById(R.id.spnDataHandler)).setSelection(spinnerIndexDataHandler);
		Log.d("usbNmeaDebugging", "Shared preference datahandler: "+preferedDataHandler);

		//Saves the selected baudrate into preferences and updates it in the connection
		((Spinner) findViewById(R.id.spnBaudrate)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// With no live service the choice is neither saved nor applied.
				if (connectionBinder == null || !connectionBinder.pingBinder())
					return;

				int baudrate = Integer.parseInt(String.valueOf(adapterView.getItemAtPosition(i)));
				preferences.edit().putInt("baudrate", baudrate).apply();

				UsbConnection connection = connectionBinder.connection;
				// The driver is retuned only while Connected; otherwise the new rate stays in
				// baudRate on the connection for later.
				if (baudrate != connection.baudRate) {
					connection.baudRate = baudrate;
					if (connection.state == UsbConnection.DeviceState.Connected) {
						connection.driver.setBaudRate(baudrate);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		//Save the selected data handler in the preferences, add it to the service if bound and show corresponding fragment
		((Spinner) findViewById(R.id.spnDataHandler)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				String dhString = String.valueOf(adapterView.getItemAtPosition(i));
				// Saved even when unbound, unlike the baud rate, so the choice is applied when the
				// service next binds.
				preferences.edit().putString("dataHandler", dhString).apply();
				if (labelToHandler.containsKey(dhString)) {
					Class<? extends DataHandler> dataHandlerClass = labelToHandler.get(dhString);
					if (connectionBinder != null && connectionBinder.pingBinder()) {
						// Avoids resetting the service's handler when it already matches, for
						// example after updateStatus moved the spinner to the service's own
						// handler.
						if (connectionBinder.connection.getDataHandlerClass() != dataHandlerClass) {
							connectionBinder.connection.setDataHandler(dataHandlerClass);
						}
					}
					Class<? extends DataHandlerFragment> fragmentClass = handlerFragments.get(dataHandlerClass);
					if (fragmentClass == null) fragmentClass = EmptyHandlerFragment.class;
					Log.d("usbNmeaDebugging", "Setting new fragment"+fragmentClass);
					// Replaces the settings fragment in the container; updateStatus later finds it
					// by this container id.
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment_datahandler_settings, fragmentClass, null).commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	@Override
	public void onDestroy() {
		// onServiceDisconnected is not called for an unbind the client asks for, so the field is
		// cleared here.
		if (connectionBinder != null) {
			connectionBinder = null;
			unbindService(serviceConnection);
		}
		// An instance that quit at the detach check in onCreate never registered the receiver and
		// is not task root, so it skips this call.
		if (isTaskRoot()) {
			unregisterReceiver(usbReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Passes an object to the service's current handler through handleStatus; it is dropped
	 * silently when there is no live binder or no handler.
	 */
	public void sendToDataHandler(Object object) {
		if (connectionBinder == null || !connectionBinder.pingBinder()) return;
		DataHandler dataHandler = connectionBinder.connection.dataHandler;
		if (dataHandler == null) return;
		dataHandler.handleStatus(object);
	}

	//Refreshes the buttons, status text, messages and the data handler fragment from the service state
	public void updateStatus() {
		// Defaults describe no service: Disconnected, no handler, no messages and no fragment
		// data; the fragment is still notified with them at the end.
		UsbConnection.DeviceState usbState = UsbConnection.DeviceState.Disconnected;
		boolean serviceAvailable = false;
		Class<? extends DataHandler> usbServiceDataHandlerClass = null;
		int baudrate = 0;
		ArrayList<UsbConnection.Message> messages = null;
		Object fragmentData = null;
		if (connectionBinder == null) {
			Log.d("usbNmeaDebugging", "updateStatus usbConnectionBinder null");
		} else if (!connectionBinder.pingBinder()){
			Log.d("usbNmeaDebugging", "updateStatus usbConnectionBinder noPing");
			// A dead binder is dropped and unbound here, so the next call takes the null branch.
			connectionBinder = null;
			unbindService(serviceConnection);
		} else {
			serviceAvailable = true;
			Log.d("usbNmeaDebugging", "updateStatus usbConnectionBinder set");
			UsbConnection connection = connectionBinder.connection;
			usbState = connection.state;
			usbServiceDataHandlerClass = connection.getDataHandlerClass();
			baudrate = connection.baudRate;
			Log.d("usbNmeaDebugging", "Messages size: "+connection.messages.size());
			// Iterates a shallow copy, so the loop below reads a snapshot rather than the
			// service's own list.
			messages = (ArrayList<UsbConnection.Message>) connection.messages.clone();
			DataHandler dataHandler = connectionBinder.connection.dataHandler;
			if (dataHandler != null) {
				fragmentData = dataHandler.getStatus();
			}
		}
		if (!serviceAvailable) { //No active service or ping failed
			findViewById(R.id.btnTestBaud).setEnabled(false);
			findViewById(R.id.btnStartUsb).setEnabled(true);
			findViewById(R.id.btnStopUsb).setEnabled(false);
			findViewById(R.id.spnBaudrate).setEnabled(false);
			findViewById(R.id.spnDataHandler).setEnabled(false);
			findViewById(R.id.chkBaudrateChangingEnabled).setEnabled(false);
			// Unchecked, so that no checkbox shows checked beside its disabled spinner.
			((CheckBox) findViewById(R.id.chkBaudrateChangingEnabled)).setChecked(false);
			findViewById(R.id.chkDataHandlerChangingEnabled).setEnabled(false);
			((CheckBox) findViewById(R.id.chkDataHandlerChangingEnabled)).setChecked(false);
			((TextView) findViewById(R.id.tvUsbStatusDynamic)).setText(R.string.UsbStatusNotConnected);
		} else {
			// Test is enabled only when Connected and Start only when Disconnected, while Stop
			// stays enabled in both Connected and WaitingOnDevice.
			findViewById(R.id.btnTestBaud).setEnabled(usbState == UsbConnection.DeviceState.Connected);
			findViewById(R.id.btnStartUsb).setEnabled(usbState == UsbConnection.DeviceState.Disconnected);
			findViewById(R.id.btnStopUsb).setEnabled(usbState != UsbConnection.DeviceState.Disconnected);
			findViewById(R.id.chkBaudrateChangingEnabled).setEnabled(true);
			findViewById(R.id.chkDataHandlerChangingEnabled).setEnabled(true);

			int strToSet;
			if (usbState == UsbConnection.DeviceState.Connected) strToSet = R.string.UsbStatusConnected;
			else if (usbState == UsbConnection.DeviceState.WaitingOnDevice) strToSet = R.string.UsbStatusWaitingOnDevice;
			else strToSet = R.string.UsbStatusDisconnected;
			((TextView) findViewById(R.id.tvUsbStatusDynamic)).setText(strToSet);

			// Moves the baud spinner to the service's actual rate; a rate missing from the array
			// leaves it unchanged.
			String[] baudrates = getResources().getStringArray(R.array.baudrates);
			for (int i = 0; i < baudrates.length; i++) {
				if (Integer.parseInt(baudrates[i]) == baudrate) {
					((Spinner) findViewById(R.id.spnBaudrate)).setSelection(i);
					break;
				}
			}

			Log.d("DataHandler", usbServiceDataHandlerClass + "");
			if (usbServiceDataHandlerClass != null) {
				String handlerLabel = getString(handlerLabelIds.get(usbServiceDataHandlerClass));
				int spnDataHandlerIndex = dataHandlerAdapter.getPosition(handlerLabel);
				((Spinner) findViewById(R.id.spnDataHandler)).setSelection(spnDataHandlerIndex);
			}

			//Update the message box
			String messageString = "";
			// One "(timestamp) text" line per message; the class is compared exactly, so a
			// subclass of either message type prints "Unknown class error".
			for (UsbConnection.Message message : messages) {
				Class<?> messageClass = message.getClass();
				String str;
				if (messageClass == UsbConnection.ErrorMessage.class) {
					str = ((UsbConnection.ErrorMessage) message).error.toString();
				} else if (messageClass == UsbConnection.StatusMessage.class) {
					str = ((UsbConnection.StatusMessage) message).status.toString();
				} else {
					str = "Unknown class error";
				}
				messageString += String.format("(%s) %s\n", message.timestamp, str);
			}
			((TextView) findViewById(R.id.tvMessagesDynamic)).setText(messageString);
		}

		// The fragment gets the state and the handler's getStatus() data; the cast expects every
		// fragment in this container to be a DataHandlerFragment.
		DataHandlerFragment dataHandlerFragment = (DataHandlerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_datahandler_settings);
		if (dataHandlerFragment != null) {
			dataHandlerFragment.onDeviceStateChanged(usbState, fragmentData);
		} else Log.d("usbNmeaDebugging", "dhs null");
	}

	/**
	 * Each checkbox gates its spinner; updateStatus unchecks and disables both when no service is
	 * available.
	 */
	public void onBaudrateChangeEnabledClick(View view) {
		findViewById(R.id.spnBaudrate).setEnabled(((CheckBox) view).isChecked());
	}

	public void onDataHandlerChangeEnabledClick(View view) {
		findViewById(R.id.spnDataHandler).setEnabled(((CheckBox) view).isChecked());
	}

	public void onStartUsbClick(View view) {
		Log.d("usbNmeaDebugging", "onStartUsbClick");
		((TextView) findViewById(R.id.tvUsbStatusDynamic)).setText(getString(R.string.Starting));
		findViewById(R.id.btnStartUsb).setEnabled(false);
		// Uses the baud spinner's current item even when its checkbox is unchecked.
		int baudrate = Integer.parseInt(String.valueOf(((Spinner) findViewById(R.id.spnBaudrate)).getSelectedItem()));
		Log.d("usbNmeaDebugging", "Starting baudrate: " + baudrate);
		// The start command carries the start action and baud rate; binding then gives this
		// activity access, and the preference makes the next onCreate rebind.
		startService(new Intent(MainActivity.this, UsbConnection.class)
				.setAction("lannolor.usbnmea.usb.request.start_usb")
				.putExtra("baudrate", baudrate));
		bindService(new Intent(MainActivity.this, UsbConnection.class), serviceConnection, BIND_AUTO_CREATE);
		preferences.edit().putBoolean("usbConnectionEnabled", true).apply();
	}

	public void onStopUsbClick(View view) {
		((TextView) findViewById(R.id.tvUsbStatusDynamic)).setText(getString(R.string.Stopping));
		findViewById(R.id.btnStopUsb).setEnabled(false);
		// Stop is sent as a start command carrying the stop action; the binder is cleared before
		// unbinding because onServiceDisconnected will not run for this unbind.
		startService(new Intent(MainActivity.this, UsbConnection.class).setAction("lannolor.usbnmea.usb.request.stop_usb"));
		connectionBinder = null;
		unbindService(serviceConnection);
		preferences.edit().putBoolean("usbConnectionEnabled", false).apply();
	}

	/**
	 * Collects 64 bytes from the latest received data chunks, skipping a chunk
	 * identical to the previous one, and shows them in a toast; after a second
	 * without new data it shows what it has.
	 */
	public void onTestBaudClick(View view) {
		if (connectionBinder == null || !connectionBinder.pingBinder()) {
			Log.d("usbNmeaDebugging", "usbConnectionBinder not connected");
			updateStatus();
			return;
		}
		byte[] bytes = new byte[64];
		byte[] lastData = null; // doesnt work with identical second messages
		int iPos = 0;
		// Loops until 64 bytes are gathered or the second is over; it only advances when lastData
		// changes, so it keeps the UI thread for at most that second.
		long deadline = System.currentTimeMillis() + 1000;
		while(iPos < bytes.length && System.currentTimeMillis() < deadline) {
			// Reads the service's lastData field directly; the clone keeps later writes to it out
			// of the comparison and copy.
			byte[] newBuffer = connectionBinder.connection.lastData.clone();
			if (Arrays.equals(newBuffer, lastData)) continue;
			int len = newBuffer.length;
			// Clips the last chunk: two 40-byte chunks copy 40 bytes, then only 24, which reaches
			// 64 and ends the loop.
			if (iPos + len > bytes.length) {
				len = bytes.length - iPos;
			}
			System.arraycopy(newBuffer, 0, bytes, iPos, len);
			iPos += len;
			lastData = newBuffer;
		}
		// Decodes only the iPos bytes gathered, possibly none, with the platform default charset.
		Toast.makeText(this, "Test data: "+new String(bytes, 0, iPos), Toast.LENGTH_SHORT).show();
	}

	public void onClearErrorClick(View view) {
		if (connectionBinder != null && connectionBinder.pingBinder()) {
			// With a live service the source list is cleared and the box rebuilt from it;
			// otherwise only the shown text is cleared.
			connectionBinder.connection.messages.clear();
			updateStatus();
		} else {
			((TextView)findViewById(R.id.tvMessagesDynamic)).setText("");
		}
	}

	public void onSaveErrorClick(View view) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/*");
		// The suggested name is "errors_" plus the dateFormat timestamp; the user picks the
		// location, and the result arrives in onActivityResult.
		intent.putExtra(Intent.EXTRA_TITLE, "errors_" + dateFormat.format(Calendar.getInstance().getTime()) + ".txt");
		startActivityForResult(intent, REQUEST_CODE_FOR_FILE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// A cancelled picker shows no toast; only a chosen document that cannot be written shows
		// the failure toast.
		if (requestCode == REQUEST_CODE_FOR_FILE && resultCode == RESULT_OK && resultData != null) {
			Uri uri = resultData.getData();
			if (uri != null) {
				try {
					ContentResolver resolver = getContentResolver();
					OutputStream stream = resolver.openOutputStream(uri);
					if (stream != null) {
						// Writes the text shown in the message box, not the service's list, in the
						// platform default charset.
						OutputStreamWriter streamWriter = new OutputStreamWriter(stream);
						String messages = ((TextView) findViewById(R.id.tvMessagesDynamic)).getText().toString();
						streamWriter.write(messages);
						streamWriter.close();
						stream.close();
						Toast.makeText(getApplicationContext(),R.string.MessageSavingSuccess, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (IOException ignore) {}
			}

			// Reached on a null uri, a null stream or an IOException.
			Toast.makeText(getApplicationContext(),R.string.MessageSavingFailed,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Ties the document picker launched in onSaveErrorClick to its result in onActivityResult.
	 */
	private static final int REQUEST_CODE_FOR_FILE = 133;
}
