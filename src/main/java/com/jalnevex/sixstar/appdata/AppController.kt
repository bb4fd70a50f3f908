/*
 * Runs once when the process starts. It installs MultiDex, stores itself in the companion's
 * instance, starts the Facebook SDK and app-event logging, and sets a StrictMode VM policy.
 * appContext goes through instance, so it works only after onCreate.
 */
package com.jalnevex.sixstar.appdata

import android.app.Application
import android.content.Context
import android.os.StrictMode
import androidx.multidex.MultiDex
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

class AppController : Application() {


    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)

        instance = this
        // facebook initialize
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)

        // An empty builder turns on no VM checks.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

    }


    companion object Singleton {
        val TAG: String = AppController::class.java.simpleName
        @get:Synchronized
        lateinit var instance: AppController
            private set
        val appContext: Context
            get() = instance.applicationContext
    }

}
