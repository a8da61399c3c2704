package com.belnerio.saveme

import android.content.Intent
import android.telecom.Call
import android.telecom.CallScreeningService
import org.json.JSONObject

/**
 * Holds the call-screening role that givePermission asks for. Every call goes through unchanged;
 * while the beforeCall pref is on, an incoming caller is saved as the last caller and the
 * before-call popup opens.
 */
class CallScreener : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        respondToCall(callDetails, CallResponse.Builder().build())
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING || !MyApplication.getPref(MyApplication.BEFORE_CALL))
            return
        val phone = callDetails.handle?.schemeSpecificPart ?: return
        CallsService.saveLastCaller(JSONObject().put(MyApplication.NAME, MyApplication.checkNumber(phone)).put(MyApplication.PHONE, phone))
        startActivity(Intent(this, ModalActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
