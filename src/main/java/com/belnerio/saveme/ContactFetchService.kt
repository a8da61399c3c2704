/*
 * Looks up a name for a phone number on a background thread. When a name comes back, it records
 * the call through CallsService and posts a notification that opens MainActivity with the
 * "history" action. The service is started with a "phone" extra and an optional "group" flag, and
 * it skips numbers already in the call history. It calls stopSelf whether the number is already
 * known, the lookup fails or the notification is posted.
 */
package com.belnerio.saveme

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import org.json.JSONObject
import java.net.URL

class ContactFetchService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed brings no intent and no number to fetch.
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        // The "phone" extra is required, and a start without it throws here.
        val phone = intent.getStringExtra("phone")!!
        if (CallsService.hasPhone(phone))
            stopSelf()
        else {
            fetchNumber(phone, intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }
    fun fetchNumber(phone : String,intent: Intent) {
        // The lookup runs on a separate thread because Android forbids network I/O on the main
        // thread.
        Thread {
            try {
                // The base address can be overridden through the saveme.nameServer system
                // property. A reply without mostSuggestedName raises a JSONException, which ends
                // in the catch below.
                val data = JSONObject(URL("${System.getProperty("saveme.nameServer", "https://link.callsaver.example")}/api/users?phone=${phone}").readText())
                val highestName = data.getString("mostSuggestedName")
                // Type 0 is passed as the call type, and the group flag comes from the starting
                // intent, defaulting to false.
                CallsService.addCall(phone,highestName,0, intent.getBooleanExtra("group", false))
                showNotify(highestName, phone)
            }catch (e:Exception) {
                e.printStackTrace()
                stopSelf()
            }
        }.start()
    }

    fun showNotify(highestName: String, phone: String) {
        val context:Context = this
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "history"
        }
        val resultPendingIntent: PendingIntent =
            TaskStackBuilder.create(context).run {
                // Add the intent, which inflates the back stack
                addNextIntentWithParentStack(intent)
                // Get the PendingIntent containing the entire back stack
                getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )!!
            }
        val builder = NotificationCompat.Builder(context, "2")
                .setSmallIcon(R.drawable.app_icon_small)
                .setContentTitle(highestName)
                .setContentText("מספר חדש זוהה, לחץ כאן כדי שCallSaver ישמור אותו")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
        with(NotificationManagerCompat.from(context)) {
            // The number itself is the notification id, so a repeat for the same number replaces
            // its earlier notification. For example, "0501234567" gives 501234567, longer values
            // keep only their low 32 bits after toInt, and a non-numeric number throws into
            // fetchNumber's catch.
            notify(phone.toLong().toInt() , builder.build())
        }
        stopSelf()
    }
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
