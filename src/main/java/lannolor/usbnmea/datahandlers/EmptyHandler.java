package lannolor.usbnmea.datahandlers;

import android.content.Intent;

import core.handlers.DataHandler;

/**
 * Handler that accepts incoming data and intents and ignores both.
 */
public class EmptyHandler extends DataHandler {
    @Override
    public void onData(byte[] data) {
        // nothing to do
    }

    @Override
    public void handleIntent(Intent intent) {
        // nothing to do
    }
}
