// Stand-in for the app updater library, which no registry here serves: downloads apkUrl into the
// app's cache as apkName and hands the file to the package installer.
package com.azhon.appupdate.manager

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.azhon.appupdate.config.UpdateConfiguration
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

class DownloadManager private constructor(private val context: Context) {
    var apkName = ""
    var apkUrl = ""
    var configuration = UpdateConfiguration()
    /**
     * Kept but never read here, unlike the library, which uses it as the download notification's
     * icon; this stub shows no notification.
     */
    var smallIcon = 0

    fun download() {
        val file = File(context.cacheDir, apkName)
        thread {
            try {
                URL(apkUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                return@thread
            }
            Handler(Looper.getMainLooper()).post { install(file) }
        }
    }

    private fun install(file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.appupdate", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    companion object {
        fun getInstance(context: Context) = DownloadManager(context.applicationContext)
    }
}
