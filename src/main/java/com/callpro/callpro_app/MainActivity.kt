/*
 * Hosts the Flutter UI and binds the "app.call/dialer" channel to one DialerMethodHandler. That
 * handler also receives the role-request result through defaultDialerLauncher.
 * configureFlutterEngine stores the channel in CallConnectionService's companion, so the call side
 * can send messages to Dart.
 */
package com.callpro.callpro_app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import androidx.activity.result.contract.ActivityResultContracts
import app.call.DialerMethodHandler
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {

    companion object {
        const val CHANNEL = "app.call/dialer"
    }

    val mainHandler = Handler(Looper.getMainLooper())
    var pendingResult: MethodChannel.Result? = null
    private val dialerHandler = DialerMethodHandler(this)
    /**
     * registerForActivityResult must be called before the activity reaches STARTED. A field
     * initializer meets that rule.
     */
    val defaultDialerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), dialerHandler)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(dialerHandler)
        CallConnectionService.methodChannel = channel
    }

    /**
     * Returns true only when Telecom names this package as default. A missing TelecomManager gives
     * null, which never equals packageName, so the result is false.
     */
    fun isDefaultDialer(): Boolean =
        getSystemService(TelecomManager::class.java)?.defaultDialerPackage == packageName

    fun bringToFront() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }
}
