package cloud;

import app.context.AppContext;

import storage.EventDatabase;

/**
 * Lazily created singleton whose init does nothing.
 */
public class CloudStub {
    private static CloudStub instance;

    public static synchronized CloudStub getInstance() {
        if (instance == null) {
            instance = new CloudStub();
        }
        return instance;
    }

    public void init(AppContext context, EventDatabase database) {

    }
}
