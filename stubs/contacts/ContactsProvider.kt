// Stand-in for Android's contacts provider (the system's own, which Robolectric lacks), kept in an
// in-memory SQLite database. It takes the legacy Contacts.People insert and the insert into that
// person's phones, and answers ContactsContract.Data queries, whose selection runs on the stored
// numbers (DATA1). Register it under both of Android's authorities, "contacts;com.android.contacts".
package contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Contacts
import android.provider.ContactsContract

@Suppress("DEPRECATION")
class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, person INTEGER, " +
            "${ContactsContract.Data.DISPLAY_NAME} TEXT, ${ContactsContract.Data.DATA1} TEXT)")
        return true
    }

    /** content://contacts/people adds a person; content://contacts/people/ID/phones adds a number. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val path = uri.pathSegments
        if (path.size == 1)
            return ContentUris.withAppendedId(uri, db.insert("people", null,
                ContentValues().apply { put("name", values!!.getAsString(Contacts.People.NAME)) }))
        val name = DatabaseUtils.stringForQuery(db, "SELECT name FROM people WHERE _id = ?", arrayOf(path[1]))
        return ContentUris.withAppendedId(uri, db.insert("data", null, ContentValues().apply {
            put("person", path[1])
            put(ContactsContract.Data.DISPLAY_NAME, name)
            put(ContactsContract.Data.DATA1, values!!.getAsString(Contacts.Phones.NUMBER))
        }))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor =
        db.query("data", projection, selection, selectionArgs, null, null, sortOrder)

    override fun shutdown() = db.close()

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
