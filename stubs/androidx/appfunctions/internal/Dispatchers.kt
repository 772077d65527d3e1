// Stand-in for androidx.appfunctions.internal.Dispatchers (the app-functions library, served only
// by Google's own Maven repository): the main-thread dispatcher app-function services run on.
package androidx.appfunctions.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object Dispatchers {
    /** Runs each task on the main looper. */
    val main: CoroutineDispatcher = Executor { Handler(Looper.getMainLooper()).post(it) }
        .asCoroutineDispatcher()
}
