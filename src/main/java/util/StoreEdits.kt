/*
 * Hands a write a settings store's editor, then saves with commit, which writes synchronously.
 */
package util

import android.content.SharedPreferences
import settings.SettingsStore

object StoreEdits {
    /** Hands write the store's editor, then commits what it wrote. */
    suspend fun edit(store: SettingsStore, write: suspend (SharedPreferences.Editor) -> Unit) {
        val editor = store.prefs.edit()
        write(editor)
        editor.commit()
    }
}
