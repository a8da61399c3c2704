/*
 * Keeps a call history and a per-number business choice in one JSON file, calls.json, in the
 * app_flutter folder next to the app's files directory. readFile loads that file once into the
 * calls array and the businessLogs object. Every synchronized method after that changes these in
 * memory and then rewrites the whole file with writeFile. writeFile uses the lateinit file that
 * readFile sets, so readFile must run before the first write.
 */
package com.belnerio.saveme

import android.provider.Contacts
import android.content.ContentValues
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date

object CallsService{
    /**
     * Null until readFile first runs and non-null afterwards, so the disk file is read only once
     * per process and later outside edits to it are not picked up.
     */
    private var calls : JSONArray? = null
    private var businessLogs: JSONObject? = null
    var status="IDLE"
    lateinit var file : File
    @Synchronized
    fun readFile(){
        if(calls==null) {
            file = File(MyApplication.appContext.filesDir.parent + "/app_flutter", "calls.json")
            if (file.exists()) {
                val fileData = file.readText()
                val obj = JSONObject(fileData)
                if(obj.has("calls"))
                    calls = obj.getJSONArray("calls")
                if(obj.has("business"))
                    businessLogs = obj.getJSONObject("business")
            }
        }
        // Falls back to empty containers when the file is missing or lacks a key, which is what
        // lets later callers use businessLogs!! right after readFile.
        calls = calls ?: JSONArray()
        businessLogs = businessLogs ?: JSONObject()

    } 
    fun saveLastCaller(user:JSONObject){
        val file = File(MyApplication.appContext.filesDir.parent + "/app_flutter", "lastCaller.json")
        file.writeText(user.toString())
    }

    @Synchronized
    fun writeFile(){
        // The output has the shape {"calls":[...],"business":{...}}, and the file is overwritten
        // in full each time.
        file.writeText(JSONObject("{\"calls\":$calls, \"business\":$businessLogs}").toString())
    }

    @Synchronized
    fun addCall(number: String,name:String, type:Int,isGroup: Boolean=false){
        // The contact is created before this call is appended, so hasPhone only sees earlier calls
        // of the number, and a blank name never creates a contact.
        if(MyApplication.getPref("autoSave")
                && !hasPhone(number)
                    && name.isNotEmpty())
            addContact(name, number)
        readFile()
        calls?.put(JSONObject().apply {
            put("number", number)
            // Time is stored as epoch milliseconds in string form, and type is also stored as a
            // string.
            put("time", Date().time.toString())
            put("name", name)
            put("type", type.toString())
            put("isGroup", isGroup)
        })
        writeFile()
    }

    @Synchronized
    fun setCallState(type:Int){
        if(calls==null && status=="IDLE")
            return
        (calls!![calls!!.length()-1 ] as JSONObject).put("type",type.toString())
        writeFile()
    }
    @Synchronized
    fun setCallBusiness(isBusiness: Boolean,phone:String,name:String){
        readFile()
        businessLogs!!.put(phone,
            when (name.isBlank()) {
                true -> isBusiness
                false -> name
            }
        )
        writeFile()

    }
    @Synchronized
    fun hasPhone(phone: String):Boolean {
        readFile()
        calls?.let {
            for (i in 0 until it.length()) {
                // A number counts as present only on an exact string match with a stored entry.
                if ((it.get(i) as JSONObject)["number"] == phone)
                    return true
            }
        }
        return false
    }
    @Synchronized
    fun isBusinessChosen(phone: String):Boolean{
        readFile()
        return businessLogs!!.has(phone)

    }
    private fun addContact(name: String, phone: String){
        val contentValues = ContentValues()
        contentValues.put(Contacts.People.NUMBER, phone)
        contentValues.put(Contacts.Phones.TYPE, 0)
        contentValues.put(Contacts.People.LABEL, name)
        contentValues.put(Contacts.People.NAME, name)
        // Uses the legacy Contacts provider in two steps: it first inserts a person row, then
        // inserts the number under that person's phones directory.
        val newPersonUri = MyApplication.appContext.contentResolver.insert(Contacts.People.CONTENT_URI, contentValues)
        val numbersUri = Uri.withAppendedPath(newPersonUri, Contacts.People.Phones.CONTENT_DIRECTORY)
        contentValues.clear()
        contentValues.put(Contacts.Phones.NUMBER, phone)
        contentValues.put(Contacts.Phones.TYPE, 2)
        val ans = MyApplication.appContext.contentResolver.insert(numbersUri, contentValues)
        Log.d("CONTACT", "$ans")
    }

}
