/*
 * Unit tests of NmeaParser, fed one sentence at a time through a callback that collects each
 * emitted location, each list of active satellite ids and a count of parse errors. Sentences are
 * gathered in a batch keyed by fix time, which is emitted either when a sentence with a new time
 * arrives or when the parser flushes; idleForFlush waits for the flush, so the tests can tell
 * immediate emission from flushed output.
 */
package lannolor.usbnmea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import lannolor.usbnmea.datahandlers.NmeaParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {
    /**
     * In GGA the first %s is the time and the second the fix quality; in ZDA the %s is the time.
     */
    static final String GGA = "GPGGA,%s,4807.038,N,01131.000,E,%s,08,0.9,545.4,M,46.9,M,,";
    static final String ZDA = "GNZDA,%s,23,03,1994,00,00";
    /**
     * Midnight UTC of the ZDA and RMC date; expected fix times add their seconds of day to it.
     */
    static final long MARCH_23_1994 = LocalDate.of(1994, 3, 23).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

    private final List<Location> locations = new ArrayList<>();
    private final List<Integer[]> activeIds = new ArrayList<>();
    private int errors;
    private NmeaParser parser;

    @Before
    public void createParser() {
        parser = new NmeaParser(new NmeaParser.NmeaParserCallback() {
            @Override
            public void onLocationParsed(NmeaParser.ParsedMessages parsed, Location location) {
                locations.add(location);
            }

            @Override
            public void onSatellitesParsed(Integer[] ids, NmeaParser.Satellite[] satellites) {
                activeIds.add(ids);
            }

            @Override
            public void onParseError() {
                errors++;
            }
        }, "gps");
    }

    private void parse(String body) {
        // nmea wraps the body into a full sentence, and trim strips the surrounding whitespace so
        // parseSentence gets the sentence alone.
        parser.parseSentence(UsbHost.nmea(body).trim());
    }

    /** A GSA sentence of a 3D fix with the given ids. */
    static String gsa(String talker, String... ids) {
        // Twelve id slots as in a GSA sentence, the given ids first and the rest empty; A,3 is
        // automatic mode with a 3D fix, and 1.8,0.9,1.5 are PDOP, HDOP and VDOP.
        String[] fields = new String[12];
        for (int n = 0; n < 12; n++) fields[n] = n < ids.length ? ids[n] : "";
        return talker + "GSA,A,3," + String.join(",", fields) + ",1.8,0.9,1.5";
    }

    @Test
    public void faultySentencesReportParseErrors() {
        String valid = UsbHost.nmea(String.format(GGA, "123519.00", "1")).trim();
        // The last two characters are the hex checksum; xor with 1 flips its low bit so that it
        // can no longer match.
        int checksum = Integer.parseInt(valid.substring(valid.length() - 2), 16);
        parser.parseSentence(valid.substring(0, valid.length() - 2) + String.format("%02X", checksum ^ 1));
        assertEquals(1, errors);

        // Fix quality 0 means no fix.
        parse(String.format(GGA, "123519.00", "0"));
        assertEquals(2, errors);

        // The time lacks its .00 fraction.
        parse(String.format(GGA, "123519", "1"));
        assertEquals(3, errors);

        // The first satellite lacks its elevation and azimuth, so one of the two announced is read
        parse("GPGSV,1,1,02,01,,,40,02,45,090,35");
        assertEquals(4, errors);

        // The valid sentence adds no error, so each count above came from its own fault.
        parser.parseSentence(valid);
        assertEquals(4, errors);
    }

    @Test
    public void consecutiveGsaSentencesShareOneActiveList() {
        // A GP and then a GL GSA sentence with nothing between them are merged into one list of 1,
        // 2 and 65.
        parse(gsa("GP", "01", "02"));
        parse(gsa("GL", "65"));
        UsbHost.idleForFlush();
        assertArrayEquals(new Integer[] {1, 2, 65}, activeIds.get(0));

        // A GGA with a new time closes that list, so the next GSA starts afresh with 3 alone.
        parse(String.format(GGA, "123520.00", "1"));
        parse(gsa("GP", "03"));
        UsbHost.idleForFlush();
        assertArrayEquals(new Integer[] {3}, activeIds.get(activeIds.size() - 1));
    }

    @Test
    public void newFixTimeEmitsTheBatchAndZdaDateCarriesOver() {
        parse(String.format(GGA, "123519.00", "1"));
        // Same time as the GGA, so both stay in one pending batch and nothing is emitted yet.
        parse(String.format(ZDA, "123519.00"));
        assertEquals(0, locations.size());

        // The new time emits the pending batch: its ZDA date plus 12:35:19, that is 45319000 ms.
        parse(String.format(GGA, "123520.00", "1"));
        assertEquals(1, locations.size());
        assertEquals(MARCH_23_1994 + 45319000L, locations.get(0).getTime());

        // The flush emits the 123520 batch, which has no ZDA of its own yet takes the earlier
        // date.
        UsbHost.idleForFlush();
        assertEquals(2, locations.size());
        assertEquals(MARCH_23_1994 + 45320000L, locations.get(1).getTime());

        // The carried-over date alone is no batch to emit
        parse(String.format(GGA, "123521.00", "1"));
        assertEquals(2, locations.size());
    }

    @Test
    public void gstAccuracyTakesPrecedenceOverDop() {
        parse(String.format(GGA, "123519.00", "1"));
        // The fields after the time are rms 1.2, the error ellipse 2.5, 1.5 and 30.0, then the
        // latitude, longitude and altitude errors 2.1, 1.7 and 3.2.
        parse("GPGST,123519.00,1.2,2.5,1.5,30.0,2.1,1.7,3.2");
        parse(gsa("GP", "01"));
        UsbHost.idleForFlush();
        // Accuracy is the GST latitude error rather than a value from the GSA HDOP of 0.9;
        // vertical accuracy is the altitude error.
        assertEquals(2.1f, locations.get(0).getAccuracy(), 0.001f);
        assertEquals(3.2f, locations.get(0).getVerticalAccuracyMeters(), 0.001f);
    }
}
