package com.dalnonex.app

import android.app.Application
import androidx.work.Configuration

/**
 * Hands WorkManager its configuration, so that it starts on first use.
 */
class DalnoNexApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
