package core.handlers;

import android.content.Intent;

/**
 * How a data handler reaches its owner: errors and status changes, each with the intent to
 * broadcast.
 */
public interface DataHandlerCallback {
    /**
     * The intent travels with the error so that the owner can broadcast it unchanged.
     */
    void reportError(DataHandler.ErrorType error, Intent intent);

    void reportStatusUpdate(Intent intent);
}
