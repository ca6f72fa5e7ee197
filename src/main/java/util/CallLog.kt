/*
 * Writes log lines under one tag and turns a Call state number into readable text. For example,
 * stateMessage(Call.STATE_ACTIVE) gives "Call state: ACTIVE".
 */
package util

import android.telecom.Call
import android.util.Log

// 통화 로그 (한 태그로 android.util.Log 에 기록)
object CallLog {
    private const val TAG = "CallApp"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun stateMessage(state: Int): String = "Call state: " + when (state) {
        Call.STATE_NEW -> "NEW"
        Call.STATE_DIALING -> "DIALING"
        Call.STATE_RINGING -> "RINGING"
        Call.STATE_HOLDING -> "HOLDING"
        Call.STATE_ACTIVE -> "ACTIVE"
        Call.STATE_DISCONNECTED -> "DISCONNECTED"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "SELECT_PHONE_ACCOUNT"
        Call.STATE_CONNECTING -> "CONNECTING"
        Call.STATE_DISCONNECTING -> "DISCONNECTING"
        Call.STATE_PULLING_CALL -> "PULLING_CALL"
        Call.STATE_AUDIO_PROCESSING -> "AUDIO_PROCESSING"
        Call.STATE_SIMULATED_RINGING -> "SIMULATED_RINGING"
        else -> "UNKNOWN ($state)"
    }
}
