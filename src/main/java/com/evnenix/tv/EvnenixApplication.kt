package com.evnenix.tv

import android.app.Application
import android.content.Context
import com.evnenix.tv.data.PortalStorage

/** The process: installs the reporters, the updater, the cast route providers and the trackers once. */
class EvnenixApplication : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppViewSizeHelper.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        CrashReporter.install(this)
        ErrorReporter.install(this)
        AppForeground.install(this)
        ConnectivityTracker.start(this)
        MainThreadWatchdog.start()
        AutoUpdater.install(this)
        SupportDiagnostics.onLaunch(this)
        PortalStorage(this).pinLegacyIdentityOnce()
        DlnaCast.install(this)
        RokuCast.install(this)
        CastSupport.warmUp(this)
        AppLogging.i("EvneNix", "app_start version=${BuildConfig.VERSION_NAME}")
    }

    companion object {
        // Kotlin callers read both `instance` and `getInstance()`: the property's getter takes another JVM name.
        @get:JvmName("currentInstance")
        var instance: EvnenixApplication? = null
            private set

        @JvmStatic
        fun getInstance(): EvnenixApplication? = instance
    }
}
