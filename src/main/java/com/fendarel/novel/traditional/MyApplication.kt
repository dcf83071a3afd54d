package com.fendarel.novel.traditional

import android.app.Application
import com.orhanobut.hawk.Hawk

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first, so every later step of onCreate can already read shared.
        shared = this
        // AuthUser.current and the stored token are kept in Hawk.
        Hawk.init(this).build()
    }

    companion object {
        /**
         * Set in onCreate; Model reads the base URL through it.
         */
        lateinit var shared: MyApplication
    }
}
