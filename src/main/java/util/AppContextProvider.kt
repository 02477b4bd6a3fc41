/*
 * Holds the application context after init; getContext before init throws.
 */
package util

import android.content.Context

object AppContextProvider {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun getContext(): Context = appContext
}
