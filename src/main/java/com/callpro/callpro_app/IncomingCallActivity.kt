/*
 * Shows the ringing number with answer and reject buttons, which act directly on
 * CallConnectionService.currentCall. Once that call is null, the buttons do nothing. The activity
 * keeps only a weak reference to itself in the companion. Other code can then call dismiss without
 * keeping a finished screen alive.
 */
package com.callpro.callpro_app

import android.app.Activity
import android.os.Bundle
import android.telecom.VideoProfile
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

// 수신전화 화면: 번호, 응답, 거절
class IncomingCallActivity : Activity() {

    companion object {
        var activityRef: WeakReference<IncomingCallActivity>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityRef = WeakReference(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(this).apply { text = CallConnectionService.currentNumber })
        layout.addView(Button(this).apply {
            text = "응답"
            // Answers as audio only, so Telecom receives video state 0.
            setOnClickListener { CallConnectionService.currentCall?.answer(VideoProfile.STATE_AUDIO_ONLY) }
        })
        layout.addView(Button(this).apply {
            text = "거절"
            setOnClickListener { CallConnectionService.currentCall?.disconnect() }
        })
        setContentView(layout)
    }

    fun dismiss() = finish()
}
