/*
 * Turns the ANR-WatchDog library's ANRError into an Error of its own and keeps the latest one's
 * printed stacks in a static string. On first use it starts a static FileObserver on /data/anr/.
 * When a file whose name contains "trace" is closed after writing there, the observer asks
 * Brasaria_AnrHandler for the ANR message. NewMainOnly is the only way to create one, and it is
 * synchronized because the watchdog calls it from its own thread.
 */
package brasaria.android.c.anr;

import android.os.FileObserver;
import android.util.Log;

import java.util.Comparator;

import com.github.anrwatchdog.ANRError;

import brasaria.android.c.Brasaria_TrackedErr;

/**
 * An ANR found by the watchdog: the library's message, and as causes the stacks of the threads.
 * The first one also starts watching /data/anr/ for the system's traces.
 */
public class Brasaria_ANRError extends Error {

    private static final long serialVersionUID = 1L;

    private static String mAnrErrorMsg = "";

    /**
     * Held in a static field so the observer stays referenced, since a FileObserver that is
     * garbage collected stops watching.
     */
    private static FileObserver mObserver;

    private Brasaria_ANRError(ANRError error) {
        super(error.getMessage(), error.getCause());
    }

    @Override
    public Throwable fillInStackTrace() {
        // An empty own stack means the printed trace shows only the message and the causes, not
        // where this wrapper was built.
        setStackTrace(new StackTraceElement[] {});
        return this;
    }

    static synchronized Brasaria_ANRError NewMainOnly(ANRError error) {
        if (mObserver == null) {
            mObserver = new TracesObserver("/data/anr/", FileObserver.CLOSE_WRITE);
            mObserver.startWatching();
        }
        Brasaria_ANRError anrError = new Brasaria_ANRError(error);
        // Overwritten on every ANR, so only the latest is kept.
        mAnrErrorMsg = new Brasaria_TrackedErr(anrError).getStackTrace();
        return anrError;
    }

    static String getANRMessage() {
        return Brasaria_AnrHandler.getInstance().getANRMessage();
    }

    /** The stacks of the last ANR, "" before any. */
    public static String getAnrErrorMsg() {
        return mAnrErrorMsg;
    }

    /**
     * This orders the main thread after every other thread, and the others by descending name. "A",
     * "B" and main sort as "B", "A", main.
     */
    static class MainThreadLastOrder implements Comparator<Thread> {
        private final Thread mainThread;

        MainThreadLastOrder(Thread thread) {
            this.mainThread = thread;
        }

        @Override
        public int compare(Thread thread, Thread thread2) {
            if (thread == thread2) {
                return 0;
            }
            if (thread == this.mainThread) {
                return 1;
            }
            if (thread2 == this.mainThread) {
                return -1;
            }
            // The arguments are reversed on purpose, which gives descending order.
            return thread2.getName().compareTo(thread.getName());
        }
    }

    static class TracesObserver extends FileObserver {
        TracesObserver(String dir, int mask) {
            super(dir, mask);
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
}
