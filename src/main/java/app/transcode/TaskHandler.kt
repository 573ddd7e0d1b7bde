package app.transcode

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

/**
 * Handler of one worker thread. quit() ends the thread once the tasks already queued have run.
 */
class TaskHandler(looper: Looper) : Handler(looper) {

    /** Queues the last task of this thread. */
    fun postFinal(task: () -> Unit) {
        post { task() }
    }

    /** Runs task on this thread and waits for it; returns at once when the thread has ended. */
    fun postAndWait(task: () -> Unit) {
        val done = CountDownLatch(1)
        val posted = post {
            try {
                task()
            } finally {
                done.countDown()
            }
        }
        if (posted) done.await()
    }

    fun postAndQuit(task: () -> Unit) {
        post {
            try {
                task()
            } finally {
                quit()
            }
        }
    }

    fun quit() {
        looper.quitSafely()
    }
}
