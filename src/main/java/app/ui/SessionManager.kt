/*
 * A user counts as logged in when the stored LOGGED_IN_AS value is non-empty.
 */
package app.ui

import com.telvotro.capsule360.MyApp

class SessionManager {
    fun getLoggedInAs() : String {
        return MyApp.getInstance().settingsStore.getString("LOGGED_IN_AS", "")!!
    }

    fun isLoggedIn() : Boolean {
        return MyApp.getInstance().settingsStore.getString("LOGGED_IN_AS", "").isNotEmpty()
    }
}
