/*
 * Runs a started-only service that keeps a single low-importance transfer-progress notification in
 * the foreground. onCreate registers the channel before any onStartCommand posts to it. Each start
 * reads the file name, progress, speed and ETA from the intent extras, falls back to fixed
 * defaults, and re-posts the notification under the same id.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class TransferForegroundService : Service() {

    companion object {
        const val NOTIFICATION_ID = 8080
        const val CHANNEL_ID = "allshare_32thread_channel"

        const val EXTRA_FILE_NAME = "extra_file_name"
        const val EXTRA_PROGRESS = "extra_progress"
        const val EXTRA_SPEED_MBPS = "extra_speed_mbps"
        const val EXTRA_ETA = "extra_eta"

        /**
         * Returns the battery percentage and whether it is below 20. A reading outside 1..100, or
         * any exception, is replaced by 85, so a reading of 0 yields 85 to false.
         */
        fun isBatteryLowUnder20Percent(context: Context): Pair<Int, Boolean> {
            try {
                val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                val safeLevel = if (level in 1..100) level else 85
                return safeLevel to (safeLevel < 20)
            } catch (e: Exception) {
                return 85 to false
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val fileName = intent?.getStringExtra(EXTRA_FILE_NAME) 
            ?: "26100.1742.240906-0331.ge_release_svc_refresh_SERVER_EVAL_x64FRE_en-us.iso"
        // Progress is an Int percentage that defaults to 64, while speed and ETA arrive as
        // preformatted strings rather than numbers.
        val progress = intent?.getIntExtra(EXTRA_PROGRESS, 64) ?: 64
        val speed = intent?.getStringExtra(EXTRA_SPEED_MBPS) ?: "234.8 MB/s"
        val eta = intent?.getStringExtra(EXTRA_ETA) ?: "00:08"

        val notification = buildNotification(fileName, progress, speed, eta)
        
        try {
            // Because NOTIFICATION_ID is reused, each new start command replaces the existing
            // notification instead of adding another.
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // Failure to enter the foreground is ignored
        }

        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return START_NOT_STICKY
    }

    private fun buildNotification(fileName: String, progress: Int, speed: String, eta: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("AllShare PRO • 32 Thread ($speed)")
            .setContentText("$fileName • $progress% • ETA $eta • OFFLINE Tanpa Kuota")
            .setProgress(100, progress.coerceIn(0, 100), false)
            .setOngoing(progress < 100)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. On older versions the channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "AllShare 32-Thread Transfer Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Notifikasi background transfer 32-Thread AllShare Tanpa Kuota"
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Binding returns null, so clients can only start the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
