/*
 * Reports whether a tag logs at DEBUG level, by asking android.util.Log.
 */
package util

import android.util.Log

object Logging {
    fun isDebugEnabled(tag: String) = Log.isLoggable(tag, Log.DEBUG)
}
