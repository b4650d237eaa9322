package com.symedex.app.data.remote

/**
 * The product this build is: the money manager, not the chit flavor.
 */
object ProductFlavors {
    const val isChitFlavor: Boolean = false
}
