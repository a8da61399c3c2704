/*
 * Sets up the application process: it stores the application context for static helpers, and it
 * starts and caches a Flutter engine running the beforeCall entrypoint so that ModalActivity can
 * show it without a cold start. Its companion holds preference keys and shared mutable call state.
 * It also provides helpers to check whether a package is installed, to find a contact name for a
 * phone number, and to read and write boolean switches in the CALL_POPUPS preferences. appContext
 * must be assigned in onCreate before any helper runs.
 */
package com.belnerio.saveme

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.ContactsContract

import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

class MyApplication: FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // The before-call popup (ModalActivity) shows the Dart entrypoint beforeCall of this engine.
        FlutterEngineCache.getInstance().put(BEFORE_CALL, FlutterEngine(this).apply {
            dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint("flutter_assets", BEFORE_CALL))
        })
    }

    companion object {
        const val CALL_POPUPS = "callPopups"
        const val BEFORE_CALL = "beforeCall"
        const val AFTER_CALL = "afterCall"
        const val AUTO_SAVE = "autoSave"
        const val NAME = "name"
        const val PHONE = "phone"
        const val GROUP = "group"
        const val DETECT_GROUPS = "detectGroups"
        const val HISTORY = "history"
        /**
         * Process-wide mutable state. NotificationListener compares recentNumber with each new
         * number to skip repeats.
         */
        var recentName = ""
        var recentNumber = ""
        var callStart:Long = 0
        /**
         * Created lazily on the first getPref or setPref and reused afterwards.
         */
        var prefs: SharedPreferences? = null
        lateinit var appContext: Context

        fun isAppInstalled(packageName: String): Boolean {
            val pm: PackageManager = appContext.packageManager
            return try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that exception becomes false.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
        /**
         * Returns the display name of the first contact data row matching the number, or "" when
         * none matches. The input must be at least seven characters long for the dash inserts.
         */
        fun checkNumber(number: String): String {
            var result = ""
            val dashed = StringBuilder(number)
            // The second insert runs on the already lengthened builder, so for "0501234567" the
            // result is "050-1234567" and then "050-123-4567".
            dashed.insert(number.length - 7 , "-")
            dashed.insert(number.length - 3 , "-")
            val dashedNumber = dashed.toString()
            // International numbers are also looked up in local form
            val localNumber = if(number.startsWith("+")) "0${number.substring(4)}" else number

            val projection = arrayOf(
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME
            )
            val selection = ContactsContract.Data.DATA1 + " IN (?, ?, ?)"
            val selectionArgs = arrayOf(
                number, localNumber, dashedNumber
            )
            // The cursor is closed on both branches. Only the first matching row is read.
            appContext.contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null)!!.apply {
                if (this.moveToFirst()) {
                    result = this.getString(this
                        .getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME)) ?: ""
                    this.close()

                }else this.close()
            }

            return result


        }

        fun getPref(key: String): Boolean {
             prefs = prefs ?: appContext.getSharedPreferences(CALL_POPUPS, Context.MODE_PRIVATE)
             return prefs!!.getBoolean(key, false)
         }
         fun setPref(key: String, value: Boolean) {
             prefs = prefs ?: appContext.getSharedPreferences(CALL_POPUPS, Context.MODE_PRIVATE)
             return prefs!!.edit().putBoolean(key, value).apply()
         }
    }
}
