package com.valvolio.abr.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object DeviceUiHelper {

    /** True when the device runs in television UI mode (Android TV). */
    fun isTelevision(context: Context): Boolean {
        // A missing service gives null, and null never equals the television mode, so such devices
        // count as not television.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
