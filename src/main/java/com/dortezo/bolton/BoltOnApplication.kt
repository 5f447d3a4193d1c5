/*
 * Application subclass that, on creation, applies dynamic colors to activities where the platform
 * supports them.
 */
package com.dortezo.bolton

import android.app.Application

import com.google.android.material.color.DynamicColors

class BoltOnApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        DynamicColors.applyToActivitiesIfAvailable(this)
    }
}
