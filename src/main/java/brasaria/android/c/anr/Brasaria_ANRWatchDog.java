/*
 * Bridges the library's listener to Brasaria_ANRListener, wrapping each error through
 * Brasaria_ANRError.NewMainOnly before passing it on.
 */
package brasaria.android.c.anr;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import brasaria.android.c.Brasaria_ANRListener;

/**
 * The ANR-WatchDog library's thread: it posts a tick to the main thread and reports when the tick
 * has not run within the timeout, on its own thread.
 */
public class Brasaria_ANRWatchDog extends ANRWatchDog {

    /**
     * timeoutInterval is the library's timeout, in milliseconds.
     */
    public Brasaria_ANRWatchDog(int timeoutInterval) {
        super(timeoutInterval);
    }

    public Brasaria_ANRWatchDog setANRListener(final Brasaria_ANRListener listener) {
        setANRListener(new ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                listener.onAppNotResponding(Brasaria_ANRError.NewMainOnly(error));
            }
        });
        // Returns this so the call can be chained before start.
        return this;
    }
}
