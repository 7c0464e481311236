/*
 * The application class the manifest names. Hilt_HushApp builds the app-wide Dagger graph and
 * injects the application when it is created.
 */
package com.selvovex.hush

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class HushApp : Hilt_HushApp()
