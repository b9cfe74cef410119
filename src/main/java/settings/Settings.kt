/*
 * Opens the app's private preferences file named settings, and writes long values into an editor
 * under a key's name. StoreEdits then commits such a write.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import kotlin.coroutines.Continuation
import prefs.PreferenceKey

/**
 * Holds only the context it is given.
 */
class SettingsRepository(val context: Context)

/** The app's settings, in its context's SharedPreferences. */
class SettingsStore(val prefs: SharedPreferences) {
    companion object {
        /**
         * MODE_PRIVATE keeps the file to this app, and every store built from the same context
         * reads the same file.
         */
        fun from(context: Context) = SettingsStore(context.getSharedPreferences("settings", Context.MODE_PRIVATE))
    }
}

/** The edit that stores value under the key's name. The continuation argument is not used. */
class PreferenceWrite(val key: PreferenceKey, val value: Long, completion: Continuation<Unit>?) :
    suspend (SharedPreferences.Editor) -> Unit {
    override suspend fun invoke(editor: SharedPreferences.Editor) {
        // Only writes into the editor; nothing is saved until the editor is committed or applied.
        editor.putLong(key.name, value)
    }
}
