package brasaria.android.c.anr;

import android.os.FileObserver;

import com.github.anrwatchdog.ANRError;

import brasaria.android.c.Brasaria_TrackedErr;

/**
 * An ANR found by the watchdog: the library's message, and as causes the stacks of the threads.
 * The first one also starts watching /data/anr/ for the system's traces.
 */
public class Brasaria_ANRError extends Error {

    private static final long serialVersionUID = 1L;

    private static String mAnrErrorMsg = "";

    private static FileObserver mObserver;

    private Brasaria_ANRError(ANRError error) {
        super(error.getMessage(), error.getCause());
    }

    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[] {});
        return this;
    }

    static synchronized Brasaria_ANRError NewMainOnly(ANRError error) {
        if (mObserver == null) {
            mObserver = new Brasaria_ANRError$2("/data/anr/", FileObserver.CLOSE_WRITE);
            mObserver.startWatching();
        }
        Brasaria_ANRError anrError = new Brasaria_ANRError(error);
        mAnrErrorMsg = new Brasaria_TrackedErr(anrError).getStackStrace();
        return anrError;
    }

    static String getANRMessage() {
        return Brasaria_AnrHandler.getInstance().getANRMessage();
    }

    /** The stacks of the last ANR, "" before any. */
    public static String getAnrErrorMsg() {
        return mAnrErrorMsg;
    }
}
