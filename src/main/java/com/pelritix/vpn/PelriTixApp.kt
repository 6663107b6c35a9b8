package com.pelritix.vpn

import android.app.Application

/** The app's start code: runs in every process before any screen or service. */
class PelriTixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashGuard.install(this)
        AppLanguage.setAppContext(this)
        AuthApi.init(this)
        CrashGuard.captureUncleanExit(this)
        NanaProRefreshJob.schedule(this)
        ConnectionLog.record("App started: exit guard installed, language ${AppLanguage.current()}")
    }
}
