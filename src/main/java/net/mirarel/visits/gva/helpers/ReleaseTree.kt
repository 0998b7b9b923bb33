package net.mirarel.visits.gva.helpers

import android.util.Log
import timber.log.Timber

/**
 * Timber tree for release builds: only warnings and errors reach the system log.
 */
class ReleaseTree : Timber.Tree() {
    override fun isLoggable(tag: String?, priority: Int) = priority >= Log.WARN

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: "GVA", if (t == null) message else "$message\n${Log.getStackTraceString(t)}")
    }
}
