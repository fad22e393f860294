/*
 * Writes each received byte chunk unchanged to an output location chosen by URI, but only while
 * the logging flag is set. Logging is switched on and off either by a Status object passed to
 * handleStatus or by start and stop intents in handleIntent. Both paths go through startLogging
 * and stopLogging, which open and close the stream. I/O failures in writing, opening, reopening
 * and closing are reported through the callback with an ErrorCode and an error intent, except in
 * stop, which ignores them. pause closes the stream and resume reopens it in append mode while the
 * flag stays set.
 */
package lannolor.usbnmea.datahandlers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import core.handlers.DataHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class Logger extends DataHandler {
    /**
     * Error kinds passed to callback.reportError. Every report carries the same error intent
     * action, so the code is the only thing that tells the failures apart.
     */
    public enum ErrorCode implements ErrorType {
        CloseStreamError, NullStream, OpenStreamError, ReopenStreamError, WriteError
    }
    public static final class REQUESTS {
    }
    public static final class REPLIES {
    }

    public enum LogStatus { Logging, NotLogging }

    /**
     * Snapshot exchanged with the fragment. getStatus fills both fields, while in handleStatus a
     * null field means that part is left unchanged.
     */
    public static final class Status {
        public Uri outputUri;
        public LogStatus logStatus;
    }

    /**
     * Set only after a successful open in startLogging and cleared in stopLogging. onData, pause,
     * resume and stop all check it before touching the stream.
     */
    public boolean logging = false;
    public OutputStream outputStream;
    public Uri outputUri = null;

    public Logger() {
        super();
    }

    @Override
    public void onData(byte[] data) {
        // Data that arrives while not logging is dropped, not buffered.
        if (logging) {
            if (outputStream == null) {
                callback.reportError(
                        ErrorCode.NullStream,
                        new Intent("exampledev.usbnmea.datahandlers.logger.error")
                );
            } else {
                try {
                    outputStream.write(data);
                } catch (IOException ex) {
                    callback.reportError(
                            ErrorCode.WriteError,
                            new Intent("exampledev.usbnmea.datahandlers.logger.error")
                    );
                }
            }
        }
    }

    @Override
    public Object getStatus() {
        Status status = new Status();
        status.logStatus = logging ? LogStatus.Logging : LogStatus.NotLogging;
        Log.d("usbNmeaDebugging", "Get status uri: " + outputUri);
        status.outputUri = outputUri;
        return status;
    }

    @Override
    public void handleStatus(Object status) {
        if(status == null) return;
        Logger.Status loggerStatus;

        // An object of any other class returns here and leaves the handler untouched.
        if(Status.class.isAssignableFrom(status.getClass())){
            loggerStatus = (Status) status;
        } else {
            return;
        }

        // The uri is applied before the log state, so a single Status can choose a file and start
        // logging into it at once.
        if(loggerStatus.outputUri != null){
            this.outputUri = loggerStatus.outputUri;
        }

        if(loggerStatus.logStatus != null){
            // Logging calls startLogging even when already logging, which closes the stream and
            // reopens it in append mode.
            if (loggerStatus.logStatus == LogStatus.Logging) {
                startLogging();
            } else {
                stopLogging();
            }
        }
    }

    @Override
    public void stop() {
        // Unlike pause, close failures here are not reported, and the logging flag stays set.
        if (logging) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException ex) {}
        }
    }

    @Override
    public void pause() {
        if (logging) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException ex) {
                callback.reportError(
                        ErrorCode.CloseStreamError,
                        new Intent("exampledev.usbnmea.datahandlers.logger.error")
                );
            }
        }
    }

    @Override
    public void resume() {
        // Reopens in append mode ("wa") so bytes written before pause are kept. The stream that
        // pause closed is replaced here.
        if (logging) {
            try {
                outputStream = context
                        .getContentResolver()
                        .openOutputStream(outputUri, "wa");
            } catch (IOException ex) {
                callback.reportError(
                        ErrorCode.ReopenStreamError,
                        new Intent("exampledev.usbnmea.datahandlers.logger.error")
                );
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();

        if (action == null) return;

        switch (action) {
            case "exampledev.usbnmea.datahandlers.logger.start_logging":
                // A start intent without an outputFileUri extra reuses the previous uri. If none
                // was ever set, startLogging reports OpenStreamError and logging stays off.
                Uri uri = intent.getParcelableExtra("outputFileUri");
                if (uri != null) { // allow starting without setting a new output location
                    this.outputUri = uri;
                }
                startLogging();
                break;
            case "exampledev.usbnmea.datahandlers.logger.stop_logging":
                stopLogging();
                break;
        }
    }

    /**
     * Opens in append mode, so restarting on the same uri adds to the existing file. A file that is
     * being logged is closed first. logging is set only after the open succeeds, so a failed open,
     * or no output chosen yet, leaves the handler not logging.
     */
    public final void startLogging() {
        if (logging) stopLogging();
        try {
            if (outputUri == null) throw new FileNotFoundException("No output chosen");
            outputStream = context
                    .getContentResolver()
                    .openOutputStream(outputUri, "wa");

        } catch (FileNotFoundException ex) {
            callback.reportError(
                    ErrorCode.OpenStreamError,
                    new Intent("exampledev.usbnmea.datahandlers.logger.error")
            );
            return;
        }
        logging = true;

        callback.reportStatusUpdate(new Intent("exampledev.usbnmea.datahandlers.logger.status_change"));
    }

    public final void stopLogging() {
        // The flag is cleared before closing so onData stops writing even if the close fails.
        // Before the first start there is no stream to close.
        logging = false;
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException ex) {
            callback.reportError(
                    ErrorCode.CloseStreamError,
                    new Intent("exampledev.usbnmea.datahandlers.logger.error")
            );
        }

        callback.reportStatusUpdate(new Intent("exampledev.usbnmea.datahandlers.logger.status_change"));
    }
}
