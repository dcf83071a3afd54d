// Stand-in for the IronSource ad mediation SDK, an ad service that is not rebuilt here: it only
// keeps which activity is resumed.
package com.ironsource.mediationsdk

import android.app.Activity

object IronSource {
    var resumedActivity: Activity? = null
        private set

    fun onResume(activity: Activity) {
        resumedActivity = activity
    }

    fun onPause(activity: Activity) {
        resumedActivity = null
    }
}
