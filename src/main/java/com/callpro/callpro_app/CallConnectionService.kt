/*
 * Takes the calls that Telecom hands to this InCallService and keeps the current call, its number
 * and the Flutter channel in the companion. Activities and the channel handler reach them there
 * without holding the service. onCallAdded stores the call and registers a CallStateListener on
 * it. If the call is ringing, onCallAdded posts a high-importance notification whose full-screen
 * intent opens IncomingCallActivity. showOngoingCallNotification posts a low-importance ongoing
 * notification under a separate id. Both go through post, which creates the channel before it
 * notifies, so they share one path.
 */
package com.callpro.callpro_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallService
import app.call.CallStateListener
import io.flutter.plugin.common.MethodChannel

// Telecom 이 기본전화 앱에 넘겨주는 통화를 받는 InCallService
class CallConnectionService : InCallService() {

    companion object {
        private const val INCOMING_ID = 1001

        /**
         * Set in onCreate and cleared in onDestroy, so it is null before the service is created
         * and after it is destroyed.
         */
        var instance: CallConnectionService? = null
        var currentCall: Call? = null
        var currentNumber: String? = null
        var methodChannel: MethodChannel? = null
        val mainHandler = Handler(Looper.getMainLooper())

        @Suppress("DEPRECATION")
        val state: Int get() = currentCall?.state ?: Call.STATE_DISCONNECTED

        fun showOngoingCallNotification(context: Context, number: String?) {
            val open = Intent(context, MainActivity::class.java)
            // Id 1002 differs from INCOMING_ID, so cancelIncomingCallNotification leaves this
            // notification in place. The channel name also serves as the title.
            post(context, 1002, "통화 중", number, NotificationManager.IMPORTANCE_LOW) {
                it.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE)).setOngoing(true)
            }
        }

        // 채널을 먼저 만든 뒤 알림을 올린다
        private fun post(context: Context, id: Int, channel: String, number: String?, importance: Int,
                         extra: (Notification.Builder) -> Notification.Builder) {
            // Without a NotificationManager nothing is posted and no error is raised.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // Creating a channel that already exists is allowed, so this runs on every post. An
            // existing channel keeps its first importance.
            nm.createNotificationChannel(NotificationChannel(channel, channel, importance))
            nm.notify(id, extra(Notification.Builder(context, channel).setContentTitle(channel)
                .setContentText(number).setSmallIcon(android.R.drawable.sym_action_call)).build())
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onCallAdded(call: Call) {
        currentCall = call
        // For a "tel:0101234" handle this gives "0101234". A call with no handle leaves the number
        // null.
        currentNumber = call.details.handle?.schemeSpecificPart
        call.registerCallback(CallStateListener(this))
        // Only a call that is ringing when added gets the incoming screen. Outgoing calls get no
        // notification here.
        if (call.state == Call.STATE_RINGING) {
            val screen = Intent(this, IncomingCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            post(this, INCOMING_ID, "수신 전화", currentNumber, NotificationManager.IMPORTANCE_HIGH) {
                it.setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(PendingIntent.getActivity(this, 1, screen, PendingIntent.FLAG_IMMUTABLE), true)
            }
        }
    }

    /**
     * Cancels only the ringing notification and leaves 1002 alone.
     */
    fun cancelIncomingCallNotification() {
        getSystemService(NotificationManager::class.java)?.cancel(INCOMING_ID)
    }
}
