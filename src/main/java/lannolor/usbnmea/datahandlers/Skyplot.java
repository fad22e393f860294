/*
 * Connects the NMEA parser to the USB data-handler framework to feed a sky plot. onData collects
 * incoming bytes, cuts them into lines at '\n' and hands the lines that start with '$' to an
 * NmeaParser. When the parser reports satellites, the callback stores them in satelliteData and
 * sends RECEIVED_DATA through the handler callback; a listener then reads the data back with
 * getStatus.
 */
package lannolor.usbnmea.datahandlers;

import android.content.Context;
import android.content.Intent;

import core.handlers.DataHandler;
import core.handlers.DataHandlerCallback;

import java.util.ArrayList;
import java.util.List;

public class Skyplot extends DataHandler {
    public NmeaParser parser;
    public final ArrayList<Byte> buffer = new ArrayList<>(256);
    /**
     * Only satellite events are handled; location and error events fall through to the parser's
     * no-op defaults.
     */
    public final NmeaParser.NmeaParserCallback parserCallback = new NmeaParser.NmeaParserCallback() {
        @Override
        public void onSatellitesParsed(Integer[] activeIds, NmeaParser.Satellite[] satellites) {
            satelliteData = new SatelliteData();
            satelliteData.activeIds = activeIds;
            satelliteData.satellites = satellites;

            // The intent carries no data; receivers pull the latest SatelliteData with getStatus.
            final Intent intent = new Intent(REPLIES.RECEIVED_DATA);
            callback.reportStatusUpdate(intent);
        }
    };

    public static final class SatelliteData {
        public Integer[] activeIds;
        public NmeaParser.Satellite[] satellites;
    }

    public static final class REPLIES {
        public static final String
                RECEIVED_DATA = "lannolor.usbnmea.datahandlers.skyplot.received_location";
    }

    public SatelliteData satelliteData;

    @Override
    public void init(Context context, DataHandlerCallback callback) {
        // Callback and context are set only while still null, but each call makes a fresh parser,
        // which drops any partial batch.
        if (this.callback == null)
            this.callback = callback;

        if (this.context == null)
            this.context = context;

        parser = new NmeaParser(parserCallback, "none");
    }

    // Used for callbacks from UsbConnection to send incoming data
    @Override
    public void onData(byte[] data) {
        for (byte b : data) {
            buffer.add(b);
        }

        // A newline ends a sentence, a '$' starts one
        while (buffer.indexOf((byte) '\n') != -1) {
            int splitIndex = buffer.indexOf((byte) '\n');
            // message is a view on the buffer, so clearing it below removes the line's bytes and
            // remove(0) then drops the '\n'; a trailing partial line stays for the next call.
            List<Byte> message = buffer.subList(0, splitIndex);
            // Lines that do not start with '$' are dropped unparsed.
            if (message.size() != 0 && message.get(0) == '$') {
                byte[] messageBytes = new byte[message.size()];
                int index = 0;
                for (byte b : message) {
                    messageBytes[index] = b;
                    index++;
                }

                String sentence = new String(messageBytes);
                parser.parseSentence(sentence);
            }

            message.clear();
            buffer.remove(0);
        }
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public Object getStatus() {
        return this.satelliteData;
    }
}
