package brasaria.android.c.anr;

import android.os.FileObserver;
import android.util.Log;

class Brasaria_ANRError$2 extends FileObserver {
    Brasaria_ANRError$2(String str, int mask) {
        super(str, mask);
    }

    @Override
    public synchronized void onEvent(int event, String path) {
        String fullPath = "/data/anr/" + path;
        Log.i("ANR-Watchdog", "NewMainOnly doObFileServer str=" + fullPath);
        if(fullPath.contains("trace")) {
            Brasaria_ANRError.getANRMessage();
        }
    }
}
