// Stand-in for Google's mobile ads (AdView, AdSize, AdRequest), an ad service that is not rebuilt
// here: the banner is an empty view and loads nothing.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Height is fixed at 50 here; Google's computes it for the device.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    private var adSize: AdSize? = null

    fun getAdSize() = adSize

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(request: AdRequest) {}
}
