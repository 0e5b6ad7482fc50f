package brasaria.android.c.anr;

import java.util.Comparator;

/**
 * This orders the main thread after every other thread, and the others by descending name. "A",
 * "B" and main sort as "B", "A", main.
 */
class Brasaria_ANRError$1 implements Comparator<Thread> {
    private final /* synthetic */ Thread val$mainThread;

    Brasaria_ANRError$1(Thread thread) {
        this.val$mainThread = thread;
    }

    @Override
    public int compare(Thread thread, Thread thread2) {
        if (thread == thread2) {
            return 0;
        }
        if (thread == this.val$mainThread) {
            return 1;
        }
        if (thread2 == this.val$mainThread) {
            return -1;
        }
        // The arguments are reversed on purpose, which gives descending order.
        return thread2.getName().compareTo(thread.getName());
    }
}
