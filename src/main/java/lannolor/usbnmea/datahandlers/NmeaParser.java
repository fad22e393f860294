/*
 * Turns NMEA 0183 text sentences into Android Location objects and satellite lists. parseSentence
 * checks the XOR checksum, picks a branch by sentence type and merges fields from GGA, GSA, GST,
 * GSV, RMC and ZDA into one shared Location. Each type that contributes is marked in a
 * ParsedMessages record. emitLocation sends a batch through the callback in two cases: when a
 * time-stamped sentence carries a new time of day (onTimestamp), or 100 ms after the last
 * sentence, through a flush that every call posts again on the main looper. After emitting, the
 * Location and flags are replaced and only the ZDA flag is kept, while utcSeconds carries the ZDA
 * date into later batches.
 */
package lannolor.usbnmea.datahandlers;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class NmeaParser {
    /**
     * Records which sentence types have fed the current batch; the flags decide accuracy
     * precedence, whether satellites are reported and how emitLocation sets the time.
     */
    public static class ParsedMessages {
        public boolean
                gga = false,
                gsa = false,
                gst = false,
                gsv = false,
                rmc = false,
                zda;

        /**
         * zda is passed in so a new batch can inherit it from the previous one, because the ZDA
         * date stays stored in utcSeconds.
         */
        public ParsedMessages(boolean zda) {
            this.zda = zda;
        }

        public boolean hasAny() {
            // zda only carries the date over, so it alone is no batch.
            return gga | gsa | gst | gsv | rmc;
        }

        @Override
        public boolean equals(Object obj) {
            // Two records are equal only when the other object is exactly this class, not a
            // subclass, and all six flags match.
            if (obj == null) return false;
            else if (obj.getClass() != ParsedMessages.class) return false;
            ParsedMessages other = (ParsedMessages) obj;
            return  other.gga == this.gga &&
                    other.gsa == this.gsa &&
                    other.gst == this.gst &&
                    other.gsv == this.gsv &&
                    other.rmc == this.rmc &&
                    other.zda == this.zda;
        }

        @Override
        public String toString() {
            return "ParsedMessages{" +
                    "gga=" + gga +
                    ", gsa=" + gsa +
                    ", gst=" + gst +
                    ", gsv=" + gsv +
                    ", rmc=" + rmc +
                    ", zda=" + zda +
                    '}';
        }
    }

    public static class Satellite {
        /**
         * constellation holds one of the Constellation codes and also indexes satelliteCounts; snr
         * is -1 when the sentence leaves it blank.
         */
        public int constellation, prn, elevation, azimuth, snr;

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            else if (obj.getClass() != Satellite.class) return false;

            Satellite v = (Satellite) obj;
            return
                    v.prn == this.prn &&
                    v.constellation == this.constellation &&
                    v.elevation == this.elevation &&
                    v.azimuth == this.azimuth &&
                    v.snr == this.snr;
        }
    }

    public static final class Patterns {
        /**
         * Each pattern is matched with find() against the text before the first comma, e.g.
         * "$GPGGA". GGA and RMC accept GN or GP talkers, GSA and GSV only per-system talkers, and
         * ZDA only GN. checksumPattern needs a leading '$', a comma, and a '*' with two hex digits
         * at the end.
         */
        public static final Pattern
                ggaPattern = Pattern.compile("[$]G[NP]GGA"),
                gsaPattern = Pattern.compile("[$]G[PLAB]GSA"),
                gstPattern = Pattern.compile("[$]G[NPLAB]GST"),
                gsvPattern = Pattern.compile("[$]G[PLAB]GSV"),
                rmcPattern = Pattern.compile("[$]G[NP]RMC"),
                zdaPattern = Pattern.compile("[$]GNZDA"),
                checksumPattern = Pattern.compile("^[$].*,.*[*][0-9a-fA-F]{2}$");
    }

    public static final class Constellation {
        /**
         * Values 0 to 4 double as indexes into the five-slot satelliteCounts array.
         */
        public static final int
                UNKNOWN = 0,
                GPS = 1,
                GLONASS = 2,
                GALILEO = 3,
                BEIDOU = 4;
    }

    /**
     * The methods are empty rather than abstract, so users override only the events they need.
     */
    public static abstract class NmeaParserCallback {
        public void onLocationParsed(ParsedMessages parsed, Location location) {

        }
        public void onSatellitesParsed(Integer[] activeIds, Satellite[] satellites) {

        }
        public void onParseError() {

        }
    }

    /**
     * No-op default, kept when the constructor receives null.
     */
    public NmeaParserCallback callback = new NmeaParserCallback() {

    };
    /**
     * utcSeconds is midnight UTC of the last ZDA date, in seconds. lastFixTime is the last time of
     * day seen, as the integer hhmmss, and stays -1 until the first time-stamped sentence.
     */
    public long utcSeconds = -1, lastFixTime = -1;
    /**
     * Shared Location filled for the current batch; null until the first time-stamped or GSA
     * sentence creates it.
     */
    public Location location = null;
    public final String provider;
    public ParsedMessages parsed = new ParsedMessages(false);

    // -- Handler for pending flush callback --
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The flush currently posted to handler, kept so each new sentence or emit can cancel it.
     */
    public Runnable pendingFlush;

    // -- Satellite list from GSA and GSV --
    public final List<Integer> activeSatelliteIds = new ArrayList<>();
    public final List<Satellite> satellites = new ArrayList<>();
    /**
     * Satellites counted so far per constellation code in the current GSV run, used to work out
     * how many entries are still to come.
     */
    public int[] satelliteCounts = new int[5];

    // -- Last message type for collection logic --
    public String lastSentenceType = "";

    // Parses a single NMEA sentence and schedules a delayed flush of the collected data
    public void parseSentence(String sentence) {
        // Rejects lines without the basic $...,...*hh shape before anything is indexed, which also
        // ensures that the comma and '*' searched for below exist.
        boolean isChecksumValid = Patterns.checksumPattern.matcher(sentence).find();
        if (!isChecksumValid) {
            callback.onParseError();
            return;
        }
        // Message type is everything before the first comma
        int formatTypeIndex = sentence.indexOf(",");

        String messageType = sentence.substring(0, formatTypeIndex);

        try {
            // calculate and check checksum for integrity
            int endOfSentenceIndex = sentence.indexOf("*");
            // Takes the two hex digits after '*'; e.g. "*4F" gives "4F", which the loop turns into
            // the single byte 0x4F.
            String checkSumString = sentence.substring(endOfSentenceIndex+1, endOfSentenceIndex+3);
            checkSumString = checkSumString.trim().replaceAll("0x", "").replaceAll("\\s+","");
            final byte[] targetChecksumBytes = new byte[checkSumString.length() / 2];
            int j = 0;

            // Checksum from message
            for (int i = 0; i <= checkSumString.length() - 1; i = i + 2) {
                targetChecksumBytes[j] = (byte) (Integer.parseInt(checkSumString.substring(i, i + 2), 16));
                j++;
            }

            // Actually calculate checksum of body of message
            byte calculatedChecksum = 0;
            // XORs every character between the leading '$' and the '*'; e.g. a body "AB" gives
            // 0x41 ^ 0x42 = 0x03.
            for (int i = 1; i < sentence.indexOf("*"); i++) {
                calculatedChecksum ^= (byte) sentence.charAt(i);
            }

            // Check if they match
            if (calculatedChecksum != targetChecksumBytes[0]) {
                callback.onParseError();
                return;
            }
        } catch (NumberFormatException e) {
            callback.onParseError();
            return;
        }

        // Parse message accordingly
        // Check type of message and find position of data fields; "break parse" skips the rest of a faulty sentence
        parse:
        if (Patterns.ggaPattern.matcher(messageType).find()) {
            String[] tokens = sentence.split(",");
            // Strips the "*hh" checksum from the last field so it parses like the others; the same
            // three lines open each branch.
            String fixTokens[] = tokens[tokens.length - 1].split("[*]");
            tokens[tokens.length - 1] = fixTokens[0];

            final int
                    timePos = 1, // hhmmss as string
                    latPos = 2,
                    latDirPos = 3,
                    lonPos = 4,
                    lonDirPos = 5,
                    qualityPos = 6,
                    numSatPos = 7,
                    horDlnPos = 8,
                    altPos = 9,
                    altUnitPos = 10,
                    geoidPos = 11,
                    geoidUnitPos = 12;

            // GGA must split into exactly 15 fields; any other count is reported and nothing is
            // stored.
            if (tokens.length != 15) {
                callback.onParseError();
            } else {

                // Quality 0 means no fix, so the sentence is reported as an error and adds nothing
                // to the batch.
                if (tokens[qualityPos].equals("0")) {
                    callback.onParseError();
                } else if (!tokens[altUnitPos].equals("M") || !tokens[geoidUnitPos].equals("M")) {
                    callback.onParseError();
                } else {
                    long fixTime;
                    double lat, lon;
                    int sats;
                    float hdop;
                    double alt, geoidSeparation;

                    try {
                        // Any field that fails to parse, including a time with no '.', leaves
                        // through break parse before the shared state is touched.
                        fixTime = parseTimeOfDay(tokens[timePos]);
                        lat = Double.parseDouble(tokens[latPos]);
                        lon = Double.parseDouble(tokens[lonPos]);
                        sats = Integer.parseInt(tokens[numSatPos]);
                        hdop = Float.parseFloat(tokens[horDlnPos]);
                        alt = Double.parseDouble(tokens[altPos]);
                        geoidSeparation = Double.parseDouble(tokens[geoidPos]);
                    } catch (NumberFormatException e) {
                        callback.onParseError();
                        break parse;
                    }

                    // Called before any write, so a new time of day first emits the previous
                    // batch; it also ensures location is not null.
                    onTimestamp(fixTime);

                    // e.g. latitude 4807.038 with "S" gives -48.1173.
                    lat = toDecimalDegrees(lat, tokens[latDirPos].equals("N"));
                    lon = toDecimalDegrees(lon, tokens[lonDirPos].equals("E"));

                    location.setTime(fixTime);
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    Bundle bundle = new Bundle();
                    bundle.putInt("satellites", sats);
                    location.setExtras(bundle);

                    // With no GST yet, an HDOP of 1.2 gives 1.2 * 4.7 = 5.64 m of accuracy.
                    if (!parsed.gst) {
                        // Only use this accuracy if the GST sentence hasn't already provided a value
                        location.setAccuracy(hdop*4.7f);

                    }

                    // Stores the sum of the altitude and geoid fields, e.g. 545.4 + 46.9 = 592.3
                    // m.
                    location.setAltitude(alt+geoidSeparation);

                    parsed.gga = true;
                }
            }
        } else if (Patterns.gsaPattern.matcher(messageType).find()) {
            // Consecutive GSA sentences add to the same active list; it is emptied only when the
            // previous sentence was of another type.
            boolean previousWasGsa = lastSentenceType.equals("GSA");
            if (!previousWasGsa) {
                activeSatelliteIds.clear();
            }
            String[] tokens = sentence.split(",");
            String fixTokens[] = tokens[tokens.length - 1].split("[*]");
            tokens[tokens.length - 1] = fixTokens[0];

            final int
                    fixTypePos = 2,
                    hdopPos = 16,
                    vdopPos = 17;

            // Expects 18 fields: type, mode, fix type, twelve satellite slots, then PDOP, HDOP and
            // VDOP.
            if (tokens.length != 18) {
                callback.onParseError();
            } else {
                int fixType;
                float hdop, vdop;

                try {
                    fixType = Integer.parseInt(tokens[fixTypePos]);
                    // Fix type 1 means no fix. The sentence is dropped without an error, after the
                    // active list may already have been cleared.
                    if (fixType == 1)
                        break parse;
                    hdop = Float.parseFloat(tokens[hdopPos]);
                    vdop = Float.parseFloat(tokens[vdopPos]);
                    // Reads slots 3 to 14 and stops at the first blank one, so IDs after a gap are
                    // ignored.
                    for (int i = 3; i < 15; i++) {
                        if (tokens[i].equals("")) {
                            break;
                        } else {
                            int satId = Integer.parseInt(tokens[i]);
                            activeSatelliteIds.add(satId);
                        }
                    }
                } catch (NumberFormatException e) {
                    callback.onParseError();
                    break parse;
                }

                Log.d("UsbNmeaDebugging", "Active satellites size: " + activeSatelliteIds.size());

                // GSA has no time field and never calls onTimestamp, so it creates the Location
                // itself if it comes first.
                if (location == null)
                    location = new Location(provider);

                if (!parsed.gst) {
                    location.setAccuracy(hdop * 4.7f);
                    // Vertical accuracy is only set for a 3D fix (type 3) and on API 26 or later,
                    // where the setter exists.
                    if (fixType == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        location.setVerticalAccuracyMeters(vdop * 4.7f);
                }

                parsed.gsa = true;
            }
        } else if (Patterns.gstPattern.matcher(messageType).find()) {
            String[] tokens = sentence.split(",");
            String fixTokens[] = tokens[tokens.length - 1].split("[*]");
            tokens[tokens.length - 1] = fixTokens[0];

            final int
                    timePos = 1,
                    latErrorRmsPos = 6,
                    lonErrorRmsPos = 7,
                    altErrorRmsPos = 8;

            // GST must have exactly 9 fields; positions 6 to 8 are the latitude, longitude and
            // altitude error values.
            if (tokens.length != 9) {
                callback.onParseError();
            } else {
                long fixTime;
                float lat, lon, alt;

                try {
                    fixTime = parseTimeOfDay(tokens[timePos]);
                    lat = Float.parseFloat(tokens[latErrorRmsPos]);
                    lon = Float.parseFloat(tokens[lonErrorRmsPos]);
                    alt = Float.parseFloat(tokens[altErrorRmsPos]);
                } catch (NumberFormatException e) {
                    callback.onParseError();
                    break parse;
                }

                onTimestamp(fixTime);

                // Takes the larger of the two horizontal errors, e.g. 1.2 and 0.9 give 1.2 m, and
                // overrides any HDOP estimate already set; parsed.gst then blocks later HDOP
                // values in this batch.
                location.setAccuracy(Math.max(lat, lon));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    location.setVerticalAccuracyMeters(alt);

                parsed.gst = true;
            }
        } else if (Patterns.gsvPattern.matcher(messageType).find()) {
            boolean previousWasGsv = lastSentenceType.equals("GSV");
            // A run of GSV sentences from all systems fills one list; it restarts only when the
            // previous sentence was not GSV.
            if (!previousWasGsv) {
                satellites.clear();
                satelliteCounts = new int[5];
            }
            String[] tokens = sentence.split(",");
            String fixTokens[] = tokens[tokens.length - 1].split("[*]");
            tokens[tokens.length - 1] = fixTokens[0];

            final int
                    numMsgPos = 1,
                    msgNumPos = 2,
                    totalNumSvPos = 3,
                    firstSvPos = 4;

            if (tokens.length < 4) {
                callback.onParseError();
            } else {
                int constellation = Constellation.UNKNOWN;

                // The talker prefix picks the constellation; e.g. "$GLGSV" contains "GL" and
                // becomes GLONASS.
                if (tokens[0].contains("GP")) {
                    constellation = Constellation.GPS;
                } else if (tokens[0].contains("GL")) {
                    constellation = Constellation.GLONASS;
                } else if (tokens[0].contains("GA")) {
                    constellation = Constellation.GALILEO;
                } else if (tokens[0].contains("GB")) {
                    constellation = Constellation.BEIDOU;
                }

                int numMsg, msgNum, totalNumSv;
                
                try {
                    numMsg = Integer.parseInt(tokens[numMsgPos]);
                    msgNum = Integer.parseInt(tokens[msgNumPos]);
                    totalNumSv = Integer.parseInt(tokens[totalNumSvPos]);
                } catch (NumberFormatException e) {
                    callback.onParseError();
                    break parse;
                }

                // Reads at most 4 satellites per sentence, and no more than the total still
                // missing for this system; e.g. a total of 10 with 8 already counted gives 2.
                for (int i = 0, stop = totalNumSv - satelliteCounts[constellation]; i < (stop > 4 ? 4 : stop); i++) {
                    // Each satellite takes four fields starting at index 4: PRN, elevation,
                    // azimuth, SNR.
                    int pos = firstSvPos + (i * 4);
                    Satellite satellite = new Satellite();
                    satellite.constellation = constellation;
                    try {
                        satellite.prn = Integer.parseInt(tokens[pos++]);
                        // A blank elevation or azimuth skips the satellite entirely, so it is
                        // neither added nor counted.
                        if (tokens[pos].equals("")) continue;
                        satellite.elevation = Integer.parseInt(tokens[pos++]);
                        if (tokens[pos].equals("")) continue;
                        satellite.azimuth = Integer.parseInt(tokens[pos++]);
                        // A blank SNR is kept as -1.
                        if (tokens[pos].equals("")) satellite.snr = -1;
                        else satellite.snr = Integer.parseInt(tokens[pos]);
                    } catch (NumberFormatException e) {
                        callback.onParseError();
                        break parse;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        callback.onParseError();
                        Log.w("UsbNmea", "GSV Array out of bounds exception: " + sentence);
                        break parse;
                    }
                    satellites.add(satellite);
                    satelliteCounts[constellation]++;
                }

                // On the last message of the run, a count that differs from the announced total is
                // reported, though the satellites read are kept and gsv is still set.
                if (msgNum == numMsg && satelliteCounts[constellation] != totalNumSv) {
                    callback.onParseError();
                }

                parsed.gsv = true;
            }
        } else if (Patterns.rmcPattern.matcher(messageType).find()) {
            String[] tokens = sentence.split(",");
            String fixTokens[] = tokens[tokens.length - 1].split("[*]");
            tokens[tokens.length - 1] = fixTokens[0];

            final int
                    timePos = 1,
                    validPos = 2,
                    latPos = 3,
                    latDirPos = 4,
                    lonPos = 5,
                    lonDirPos = 6,
                    speedPos = 7,
                    angPos = 8;

            // RMC is accepted with 12 or 13 fields, with or without the trailing mode field.
            if (tokens.length != 12 && tokens.length != 13) {
                callback.onParseError();
            } else {

                // Status "V" marks the data as invalid, so the sentence is reported and ignored.
                if (tokens[validPos].equals("V")) {
                    callback.onParseError();
                } else {
                    // Speed and course are optional; when they are blank, the Location's speed or
                    // bearing is left unset.
                    boolean hasSpeed = !tokens[speedPos].equals(""), hasAngle = !tokens[angPos].equals("");

                    long timestamp;
                    double lat, lon;
                    float speed = 0, angle = 0;
                    try {
                        timestamp = parseTimeOfDay(tokens[timePos]);
                        lat = Double.parseDouble(tokens[latPos]);
                        lon = Double.parseDouble(tokens[lonPos]);
                        if (hasSpeed)
                            speed = Float.parseFloat(tokens[speedPos]);
                        if (hasAngle)
                            angle = Float.parseFloat(tokens[angPos]);
                    } catch (NumberFormatException e) {
                        callback.onParseError();
                        break parse;
                    }

                    onTimestamp(timestamp);

                    lat = toDecimalDegrees(lat, tokens[latDirPos].equals("N"));
                    lon = toDecimalDegrees(lon, tokens[lonDirPos].equals("E"));

                    location.setTime(timestamp);
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    if (hasSpeed)
                        location.setSpeed(speed * 0.514444f); // Speed is in knots, so convert to m/s
                    if (hasAngle)
                        location.setBearing(angle);

                    parsed.rmc = true;
                }
            }
        } else if (Patterns.zdaPattern.matcher(messageType).find()) {
            String[] tokens = sentence.split(",");
            String fixTokens[] = tokens[tokens.length - 1].split("[*]");
            tokens[tokens.length - 1] = fixTokens[0];

            final int
                    timePos = 1,
                    dayPos = 2,
                    monthPos = 3,
                    yearPos = 4;

            // ZDA needs 7 fields: time, day, month and year, then the two local zone fields.
            if (tokens.length != 7) {
                callback.onParseError();
            } else {
                long timestamp;
                int day, month, year;

                try {
                    timestamp = parseTimeOfDay(tokens[timePos]);
                    day = Integer.parseInt(tokens[dayPos]);
                    month = Integer.parseInt(tokens[monthPos]);
                    year = Integer.parseInt(tokens[yearPos]);
                } catch (NumberFormatException e) {
                    callback.onParseError();
                    break parse;
                }

                onTimestamp(timestamp);

                // Builds midnight UTC of the given date; Calendar months start at 0, hence month -
                // 1.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.set(year, month - 1, day, 0, 0, 0);
                // Dividing by 1000 also drops the milliseconds that set() leaves over from the
                // current clock.
                utcSeconds = calendar.getTimeInMillis() / 1000;

                parsed.zda = true;
            }
        } else {
            // Any other sentence type is reported as an error but still updates lastSentenceType
            // and the flush timer.
            callback.onParseError();
        }

        // Keeps the three-letter type after the talker, e.g. "$GPGSV" gives "GSV", so GSA and GSV
        // runs from different systems count as consecutive.
        lastSentenceType = messageType.length() >= 6 ? messageType.substring(3, 6) : "";

        // Posting again on every sentence makes the flush fire 100 ms after the last sentence of a
        // burst. This emits the final batch even if no newer time-stamped sentence arrives.
        if (pendingFlush != null)
            handler.removeCallbacks(pendingFlush);

        pendingFlush = this::flushIfPending;
        handler.postDelayed(pendingFlush, 100);
    }

    public NmeaParser(NmeaParserCallback callback, String locationProvider) {
        if (callback != null)
            this.callback = callback;
        this.provider = locationProvider;
    }

    // Parses the hhmmss part of an NMEA hhmmss.ss time field
    private static long parseTimeOfDay(String field) {
        // e.g. "123519.00" gives 123519 (hhmmss as an integer); a field with no '.' throws
        // NumberFormatException, so callers treat it as a parse error.
        int dot = field.indexOf('.');
        if (dot < 0)
            throw new NumberFormatException(field);
        return Long.parseLong(field.substring(0, dot));
    }

    // Converts NMEA style location into decimal degrees
    public final double toDecimalDegrees(double value, boolean toPositive) {
        // value is ddmm.mmmm; e.g. 1131.000 gives 11 + 31/60 = 11.5167, negated when toPositive is
        // false.
        double decDegrees = Math.floor(value / 100);
        decDegrees += ((value - decDegrees*100) / 60);
        return decDegrees*(toPositive ? 1 : -1);
    }

    public final void flushIfPending() {
        // Runs on the main looper once no sentence has arrived for 100 ms; a batch holding only
        // ZDA is not emitted.
        if (parsed.hasAny())
            emitLocation();
    }

    public final void onTimestamp(long newTimestamp) {
        // The first sentence with a new time of day closes the previous batch, so sentences
        // sharing one time are merged. The initial -1 always differs.
        if (newTimestamp != lastFixTime) {
            // New fix timestamp, emit current batch if anything was parsed
            if (parsed.hasAny())
                emitLocation();
            lastFixTime = newTimestamp;
        }
        if (location == null)
            location = new Location(provider);
    }

    public final void emitLocation() {
        // Nothing is emitted before a Location has been created.
        if (location == null) return;

        // Cancel pending flush since we're emitting now
        if (pendingFlush != null)
            handler.removeCallbacks(pendingFlush);

        if (parsed.zda) {
            // lastFixTime holds the time of day as hhmmss
            long secondsOfDay = (lastFixTime / 10000) * 3600 + (lastFixTime / 100 % 100) * 60 + lastFixTime % 100;
            // e.g. lastFixTime 123519 gives 12*3600 + 35*60 + 19 = 45319 s, which is added to the
            // midnight UTC value and turned into milliseconds. Without a ZDA date, the device
            // clock is used instead.
            location.setTime((utcSeconds + secondsOfDay) * 1000);
        } else
            location.setTime(System.currentTimeMillis());

        // Stamps the elapsed-realtime clock at emit time, not at the fix time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        // The callback receives the live Location and flags; both are replaced below rather than
        // reset, so the receiver may keep them.
        callback.onLocationParsed(parsed, location);
        // Satellite lists go out only if GSA or GSV was in this batch, as newly built arrays.
        if (parsed.gsa || parsed.gsv)
            callback.onSatellitesParsed(activeSatelliteIds.toArray(new Integer[0]), satellites.toArray(new Satellite[0]));

        // Start fresh for next batch
        this.location = new Location(provider);
        this.parsed = new ParsedMessages(parsed.zda); // zda state carries over to the next batch
    }
}
