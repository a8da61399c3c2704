/*
 * Bridges the Flutter UI to Android for this app over the method channel "com.belnerio.saveme",
 * which is set up in configureFlutterEngine. Dart calls are dispatched by name to handlers that
 * store call-popup switches, request the call-screening role and then the overlay permission, open
 * WhatsApp deep links, report the launch route, and list WhatsApp media files with their
 * modification times. In the other direction, onNewIntent pushes "url" calls to Dart. The channel
 * exists only after configureFlutterEngine has run, and the static instance exists only after
 * onCreate.
 */
package com.belnerio.saveme

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.safetynet.SafetyNetAppCheckProviderFactory

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File

@Suppress("DEPRECATION")
class MainActivity : FlutterActivity() {
    val CHANNEL = "com.belnerio.saveme"
    var callerResult: MethodChannel.Result? = null
    /**
     * Assigned in configureFlutterEngine; onNewIntent calls it, so an intent that arrives before
     * the engine is configured would hit an uninitialized lateinit.
     */
    lateinit var channel: MethodChannel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate( savedInstanceState)
        // Firebase must be initialized before FirebaseAppCheck.getInstance() can install the
        // SafetyNet provider factory.
        FirebaseApp.initializeApp(/*context=*/this)
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        firebaseAppCheck.installAppCheckProviderFactory(
            SafetyNetAppCheckProviderFactory.getInstance())
        instance = this
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Each branch answers result exactly once. Branches that use a `!!` argument throw before
        // answering if Dart omits that argument.
        channel.setMethodCallHandler { call, result ->
            when(call.method){
                "isTwoApps"-> {
                    result.success(isTwoApps())

                }
                "beforeCall" -> {
                    val value = call.argument<Boolean>("beforeCall")!!
                    givePermission("beforeCall", value)
                    result.success(null)
                }
                "afterCall" -> {
                    val value = call.argument<Boolean>("afterCall")!!
                    givePermission("afterCall", value)
                    result.success(null)
                }
                "WaCall" -> {
                    val value = call.argument<Boolean>("WaCall")!!
                    if(value) {
                        // Opens the system screen where the user grants notification-listener
                        // access. The low-importance channel is created only on this enabling
                        // path.
                        val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                        startActivity(intent)
                        createNotificationChannel()
                    }
                    result.success(null)
                }
                "openWA" -> {
                    val deepLink = call.argument<String>("deepLink")!!
                    val packageName = call.argument<String>("packageName")!!
                    openWADeeplink(deepLink, packageName)
                    result.success(null)
                }
                "checkUrl" -> {
                    // Reports the route from the activity's launch intent, not from later intents.
                    // The HISTORY action wins, then a "route" extra (for example "settings"), then
                    // the data URI. With no data URI, Kotlin's null-safe toString yields the text
                    // "null".
                    var route: String? = ""
                    if(intent.action == MyApplication.HISTORY) {
                        route = MyApplication.HISTORY
                    }
                    else if(intent.hasExtra("route")) {
                        route = intent.getStringExtra("route")
                    }
                    else {
                        route = intent.data.toString()
                    }
                    result.success(route)
                }
                "getMyStatusFiles" -> {
                    // The four maps are merged with `+`, so a path found under two folder names
                    // keeps the value of the later map.
                    val sentImages = listFiles("WhatsApp Images/Sent")
                    val sentVideos = listFiles("WhatsApp Video/Sent")
                    val businessSentImages = listFiles("WhatsApp Business Images/Sent")
                    val businessSentVideos = listFiles("WhatsApp Business Video/Sent")
                    val allFiles = sentImages + sentVideos + businessSentImages + businessSentVideos
                    result.success(allFiles)
                }
                "getContactsStatusFiles" -> {

                    result.success(listFiles(".Statuses"))
                }
                "getFlavor" -> {
                    // The flavor is a fixed string here and does not come from build
                    // configuration.
                    result.success("dev")
                }
                "shareStatus" -> {
                    val files = call.argument<List<String>>("images")!!
                    ImageShare().shareToWhatsapp(files, getContext())
                    result.success(null)
                }
                else -> {
                    // Any unmatched method name is treated as a boolean switch and stored under
                    // that same name. For example, "autoSave" with argument autoSave=true is
                    // stored as autoSave → true in the CALL_POPUPS preferences.
                    MyApplication.setPref(call.method, call.argument<Boolean>(call.method)!!)
                    result.success(null)
                }
            }
        }
    }

    /**
     * Writes to the same CALL_POPUPS preference file that MyApplication.getPref reads, so the
     * switch takes effect there immediately. Disabling only stores false and does not give up the
     * role.
     */
    fun givePermission(key:String, enable: Boolean){
        val sharedPref: SharedPreferences =
            MyApplication.appContext.getSharedPreferences(MyApplication.CALL_POPUPS, Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean(key, enable).apply()


        if (enable) {
            val roleManager = getContext().getSystemService(Context.ROLE_SERVICE) as RoleManager
            val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
            // Request code 0 ties this request to onActivityResult, which continues with the
            // overlay step.
            startActivityForResult(intent, 0)

        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs after the call-screening role dialog returns, whatever the user chose, and opens
        // the overlay settings only when drawing over other apps is still not allowed.
        if (requestCode == 0 ) {
            if (!Settings.canDrawOverlays(this)) {
                // ask for setting
                val intent =
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                startActivity(intent)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun isTwoApps(): Boolean{
        // True only when both the regular and the Business WhatsApp packages are installed.
        return  MyApplication.isAppInstalled("com.whatsapp") &&  MyApplication.isAppInstalled("com.whatsapp.w4b")
    }

    fun openWADeeplink(deepLink: String, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(deepLink)
        // Restricting the intent to packageName makes the link open in that specific WhatsApp app
        // instead of showing a chooser.
        intent.setPackage(packageName)
        startActivity(intent)
    }

    companion object {
        /**
         * Holds the most recently created activity and is reassigned on every onCreate. Reading it
         * before any onCreate throws.
         */
        lateinit var instance: MainActivity
    }

    private fun listFiles(folder: String): Map<String, Long> {
        val externalDirs = activity.getExternalFilesDirs(null)
        // Cuts each app-specific external directory back to its storage root, for example
        // /storage/emulated/0/Android/data/com.belnerio.saveme/files becomes /storage/emulated/0.
        // Each root then gets four WhatsApp media layouts.
        var target = externalDirs.map { it.absolutePath.split("/Android/data")[0] }
        target = target.map{ "$it/WhatsApp/Media/$folder/"  } + target.map{ "$it/WhatsApp Business/Media/$folder/"  } + target.map{ "$it/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/$folder/"  } + target.map{ "$it/Android/media/com.whatsapp/WhatsApp/Media/$folder/"  }
        // Directories that do not exist list as null and contribute an empty map. Entries map the
        // full path (folder path plus file name) to lastModified, and the fold merges all folders
        // into one map.
        return target.map {
            val file = File(it)
            file.list()?.associate {
                    s -> "$it$s" to File("$it$s").lastModified()
            } ?: mapOf()
        }.fold(mapOf<String, Long>()) { acc, files -> acc + files }
    }

    override fun onNewIntent(intent: Intent) {
        // "url" is sent only when the intent carries a data URI.
        if(!intent.data?.toString().isNullOrBlank()){
            channel.invokeMethod("url", intent.data.toString())
        }
        // This check is independent of the data check above, so an intent with both a data URI and
        // the HISTORY action sends "url" twice.
        if(intent.action == MyApplication.HISTORY) {
            channel.invokeMethod("url", MyApplication.HISTORY)
        }

        super.onNewIntent(intent)
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "saver"
            val descriptionText = "save"
            val importance = NotificationManager.IMPORTANCE_LOW
            // The channel id "2" identifies this channel. Creating it again with the same id does
            // not add a second channel.
            val channel = NotificationChannel("2", name, importance).apply {
                description = descriptionText
            }

            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
