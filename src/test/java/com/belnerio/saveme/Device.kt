package com.belnerio.saveme

import android.content.pm.ProviderInfo
import contacts.ContactsProvider
import org.robolectric.Robolectric

/** What a device gives a newly started app: Android's contacts provider (here its stand-in), and
 * app-wide caches that start empty (Robolectric keeps them from one test to the next). */
object Device {
    private var contacts: ContactsProvider? = null

    fun prepare() {
        contacts?.shutdown()
        contacts = Robolectric.buildContentProvider(ContactsProvider::class.java)
            .create(ProviderInfo().apply { authority = "contacts;com.android.contacts" }).get()
        forgetCaches()
        MyApplication.prefs = null
        MyApplication.recentNumber = ""
    }

    /** CallsService reads calls.json again, as in a new process. */
    fun forgetCaches() = listOf("calls", "businessLogs").forEach {
        CallsService::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
}

/** Hands a call to MainActivity's channel as the Dart UI would; returns the reply. */
fun MainActivity.dart(method: String, arguments: Any? = null) =
    flutterEngine!!.dartExecutor.binaryMessenger.callFromDart("com.belnerio.saveme", method, arguments)
