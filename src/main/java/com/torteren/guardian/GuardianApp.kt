package com.torteren.guardian

import android.app.Application
import androidx.work.Configuration

/** Initialises WorkManager on demand, so SyncWorker runs without its startup provider. */
class GuardianApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
