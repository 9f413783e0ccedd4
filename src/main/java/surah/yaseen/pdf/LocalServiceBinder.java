/*
 * Returns the service object itself to clients in the same process, with no interprocess interface
 * in between.
 */
package surah.yaseen.pdf;

import android.os.Binder;

/**
 * Hands a bound client of the same process the service itself.
 */
public class LocalServiceBinder<S> extends Binder {

    private final S service;

    public LocalServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
