/*
 * Wraps a Throwable so that reporters can take its message and its full printed stack as a string.
 */
package brasaria.android.c;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Brasaria_TrackedErr {

    private Throwable mError;

    public Brasaria_TrackedErr(Throwable error) {
        mError = error;
    }

    public String getMessage() {
        return mError.getMessage();
    }

    /** The printed stack of the error and of each cause (for an ANR, one per thread). */
    public String getStackTrace() {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        mError.printStackTrace(printWriter);
        // Closing the PrintWriter flushes it, so the StringWriter holds the complete text before
        // it is read.
        printWriter.close();
        return writer.toString();
    }
}
