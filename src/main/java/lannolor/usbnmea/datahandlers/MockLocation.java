package lannolor.usbnmea.datahandlers;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import core.handlers.DataHandler;
import core.handlers.DataHandlerCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects bytes into newline-terminated NMEA sentences and feeds them to the parser, which pushes
 * locations into the "gps" test provider.
 */
public class MockLocation extends DataHandler {
    public final ArrayList<Byte> buffer = new ArrayList<>(256);
    public NmeaParser parser;
    public final NmeaParser.NmeaParserCallback parserCallback = new NmeaParser.NmeaParserCallback() {
        @Override
        public void onLocationParsed(NmeaParser.ParsedMessages status, Location location) {
            LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            Log.d("UsbNmeaDebugging", "ParsedMessages: " + status.toString());
            // A location is published only when both GGA and RMC were parsed for it.
            if (status.gga && status.rmc ) {
                locationManager.setTestProviderLocation("gps", location);
            }
        }
    };
    @Override
    public void init(Context context, DataHandlerCallback callback) {
        // The callback and context are set only if they are still unset, so earlier values win.
        if(this.callback == null) this.callback = callback;
        if(this.context == null) this.context = context;

        // Register with the location manager
        LocationManager locationManager = ((LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE));

        try {
            // Registering the test provider requires the app to be the selected mock location app,
            // otherwise a SecurityException is thrown and not caught here.
            locationManager.addTestProvider(
                    "gps", false, false, false, false,
                    true, true, true, Criteria.POWER_HIGH,
                    Criteria.ACCURACY_FINE
            );
        } catch (IllegalArgumentException ex) {
            // GPS provider may already have been registered, try to continue with 'old' provider
        }

        // Enable provider
        locationManager.setTestProviderEnabled("gps", true);

        // Start parsing data before mocking
        parser = new NmeaParser(parserCallback, "gps");
    }

    @Override
    public void onData(byte[] data) {
        for(byte b : data){
            buffer.add(b);
        }

        // Find if there are any complete messages, parse them and remove them from the buffer
        while(buffer.indexOf((byte) '\n') != -1){
            // Bytes after the last '\n' stay in the buffer until the rest of their sentence
            // arrives.
            int eolidx = buffer.indexOf((byte) '\n');
            List<Byte> message = buffer.subList(0, eolidx);
            // Empty lines and lines not starting with '$' are discarded without parsing. A
            // trailing '\r' stays in the string.
            if(!(message.size() == 0) && message.get(0) == (byte) '$'){ // check that message is valid
                // NmeaParser API requests string input, so turn bytes list into string
                byte[] msg = new byte[message.size()];
                int i = 0;
                for(Byte b : message){
                    msg[i++] = b;
                }
                // Decoded with the platform default charset, which covers NMEA's ASCII.
                String str = new String(msg);

                parser.parseSentence(str);
            }


            // Clearing the subList view removes the sentence from the buffer, leaving '\n' at
            // index 0.
            message.clear();
            buffer.remove(0); // remove '\n' character
        }

    }

    @Override
    public void stop() {
        // Fails if the provider was never added or was already removed; that case is ignored.
        try {
            LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

            // Disable auxiliary provider
            locationManager.setTestProviderEnabled("gps", false);

            // Unregister from location manager
            locationManager.removeTestProvider("gps");
        }catch(IllegalArgumentException exception){
            // ignored, probably service has already been stopped
        }

    }

    @Override
    public void handleIntent(Intent intent) {
    }
}
