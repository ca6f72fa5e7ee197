/*
 * Reacts to telecom state changes on the call it is registered with. When the call becomes active,
 * it clears the incoming-call notification and screen and shows the ongoing-call notification.
 * When the call disconnects, it removes the incoming-call notifications, dismisses the incoming
 * screen and clears the current call shared through CallConnectionService.
 */
package app.call

import util.CallLog
import android.app.NotificationManager
import android.content.Context
import android.telecom.Call
import com.callpro.callpro_app.CallConnectionService
import com.callpro.callpro_app.IncomingCallActivity

// ─────────────────────────────────────────────
// Call 콜백 리스너
// ─────────────────────────────────────────────
class CallStateListener(private val service: CallConnectionService) : Call.Callback() {

override fun onStateChanged(call: Call, state: Int) {
    CallLog.i(CallLog.stateMessage(state))

    if (state == Call.STATE_ACTIVE) {
        // ★ 수신전화 노티 취소 + 수신전화 액티비티 직접 취소
        service.cancelIncomingCallNotification()
        IncomingCallActivity.activityRef?.get()?.dismiss()

        // 통화 중 노티 표시 (실패는 무시)
        try {
            CallConnectionService.showOngoingCallNotification(service, CallConnectionService.currentNumber)
        } catch (e: Exception) {
        }
    } else if (state == Call.STATE_DISCONNECTED) {
        // ★ 통화 종료 시 수신전화 노티 강제 제거
        service.cancelIncomingCallNotification()
        val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(1002)
        IncomingCallActivity.activityRef?.get()?.dismiss()
    }
    if (state == Call.STATE_DISCONNECTED) {
        // Cleared only on disconnect, so the endCall, holdCall and answerCall handlers in
        // DialerMethodHandler skip their action through the safe call from here on.
        CallConnectionService.currentCall = null
        CallConnectionService.mainHandler.postDelayed({
        }, 500)
    }
}}
