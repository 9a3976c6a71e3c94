/*
 * Persists one JSON session object as a string in private SharedPreferences. authorize loads it,
 * and a successful authorize overwrites it.
 */
package io.telbetro.core

import android.content.Context
import org.json.JSONObject

object SessionStore {
    private const val PREFS_NAME = "TelbeTro_Data"
    private const val SESSION_KEY = "sm"
    fun loadSession(context: Context): JSONObject? {
        val sm = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(SESSION_KEY, null) ?: return null
        return JSONObject(sm)
    }

    fun saveSession(session: JSONObject?, context: Context) {
        if (session == null) {
            return
        }
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(SESSION_KEY, session.toString())
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }
}
