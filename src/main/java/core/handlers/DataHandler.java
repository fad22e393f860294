package core.handlers;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the serial data of UsbConnection; the settings fragment reads and changes it through
 * getStatus and handleStatus.
 */
public abstract class DataHandler {
    /**
     * Marks the error codes that a handler reports through its callback.
     */
    public interface ErrorType {
    }

    public Context context;
    public DataHandlerCallback callback;

    /**
     * Until init runs, context and callback are null, so subclasses may use them only after it.
     */
    public void init(Context context, DataHandlerCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public abstract void onData(byte[] data);

    public abstract void handleIntent(Intent intent);

    /**
     * Handlers without settings keep this null status, so a fragment may be given null.
     */
    public Object getStatus() {
        return null;
    }

    public void handleStatus(Object status) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }
}
