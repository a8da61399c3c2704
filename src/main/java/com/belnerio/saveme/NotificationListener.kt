/*
 * Watches posted notifications for ones from the two WhatsApp packages that carry a shortcut id,
 * and reads a phone number from the title. When the title contains ":" it is handled as a group
 * only if the DETECT_GROUPS switch is on. A new number of at least nine digits is stored in
 * MyApplication.recentNumber and passed to ContactFetchService together with the group flag.
 */
package com.belnerio.saveme

import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

class NotificationListener: NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try {
            Log.i("Msg", "Notification Posted")
            val packageName: String = sbn.packageName
            if(packageName != "com.whatsapp" && packageName != "com.whatsapp.w4b"){
                return
            }
            if(sbn.notification.shortcutId == null)
                return

            Log.i("Phone", sbn.notification.shortcutId)
            // The title is taken from the notification's "android.title" extra. A missing title
            // becomes the text "null", which has no digits and is dropped below.
            var title = sbn.notification.extras["android.title"].toString()

            var isGroup = false
            if(title.contains(":")){
                if(!MyApplication.getPref(MyApplication.DETECT_GROUPS))
                    return
                // Keeps the text between the first and second colon, for example "Family: +1 555
                // 123 4567" gives " +1 555 123 4567".
                title = title.split(":")[1]
                isGroup = true

            }
            // Keeps digits only, so " +1 555 123 4567" becomes "15551234567" (11 digits, which
            // passes the nine-digit minimum).
            val clean = title.replace("[^0-9]".toRegex(), "")
            if(clean.isEmpty() || clean.length < 9 || MyApplication.recentNumber == clean)
                return

            Log.i("RecentPhone", MyApplication.recentNumber)
            MyApplication.recentNumber = clean

            val intent = Intent(this, ContactFetchService::class.java)
            intent.putExtra(MyApplication.PHONE, clean)
            intent.putExtra(MyApplication.GROUP, isGroup)
            startService(intent)
            Log.i("Phone", clean)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        Log.i("Msg", "Notification Removed")
    }


}
