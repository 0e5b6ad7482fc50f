/*
 * Receives each hang the watchdog finds, wrapped as Brasaria_ANRError, on the watchdog's thread.
 */
package brasaria.android.c;

import brasaria.android.c.anr.Brasaria_ANRError;

public interface Brasaria_ANRListener {

    void onAppNotResponding(Brasaria_ANRError error);

}
