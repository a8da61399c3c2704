/*
 * Shares local image files through one of two messaging app packages. It copies each file into
 * MediaStore and sends the new content URIs together in one ACTION_SEND_MULTIPLE intent.
 * shareToWhatsapp stores the context before anything else because isAppInstalled and writeInFile
 * both read it. When no local paths remain, the intent goes out as plain text with no attachments.
 */
package com.belnerio.saveme

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.IOException

class ImageShare {
    lateinit var context:Context
    fun shareToWhatsapp(images: List<String>, _context: Context) {
        context=_context
        // Android 10 (Q) and later name the primary external volume explicitly, while older
        // versions use the fixed external images URI.
        val dir:Uri = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        // The first installed package is used. If neither is installed, no package is set and the
        // system resolves the intent.
        when {
            isAppInstalled("com.whatsapp") -> intent.setPackage("com.whatsapp")
            isAppInstalled("com.whatsapp.w4b") -> intent.setPackage("com.whatsapp.w4b")
        }
        // Paths containing "http" are skipped, so remote images are never copied. Each remaining
        // path gets a new MediaStore entry whose display name is the path plus ".png".
        val listOfURI = images.filter { !it.contains("http")}.map { path ->
            val content = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "$path.png")
            }
            val file: Uri = context.contentResolver.insert(dir, content)!!
            writeInFile(file, path)
            file
        }

        if(listOfURI.isNotEmpty()){
            intent.type="image/*"
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(listOfURI))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }else {
            intent.type = "text/plain"
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the passed context may not be an Activity.
        intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
    private fun isAppInstalled(packageName : String):Boolean {
        val pm: PackageManager = context.packageManager
        return try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is what the false result depends on.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    /**
     * Copies the file in 1024-byte chunks until read returns -1. An IOException is only logged,
     * which can leave a partly written MediaStore entry, and the finally block closes both streams
     * however the copy ends.
     */
    private fun writeInFile(file : Uri,path: String) {
        var input: BufferedInputStream? = null
        var output: BufferedOutputStream? = null
        try {
            input = BufferedInputStream(FileInputStream(path))
            output = BufferedOutputStream(context.contentResolver.openOutputStream(file))
            val buff = ByteArray(1024)
            var read = input.read(buff)
            while (read != -1) {
                output.write(buff, 0, read)
                read = input.read(buff)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
