/*
 * Turns Flutter MethodChannel requests into calls on Android telephony, audio, SMS and settings
 * APIs, matched by method name in onMethodCall. The call-control branches act on the call and
 * service that CallConnectionService holds as shared static state. Requesting the default dialer
 * role is the only path that answers later: the Flutter result is kept in activity.pendingResult,
 * the system dialog opens through activity.defaultDialerLauncher, and onActivityResult answers
 * with the role state once the dialog closes.
 */
package app.call

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telecom.CallAudioState
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.SmsManager

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat

import com.callpro.callpro_app.CallConnectionService
import com.callpro.callpro_app.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// MethodChannel 핸들러 (Flutter → 네이티브)
//    - makeCall, endCall, holdCall, unholdCall, answerCall
//    - setSpeaker, muteMicrophone, sendDtmf, sendSms
//    - requestDefaultDialer, isDefaultDialer
//    - getCallState, requestOverlayPermission, canDrawOverlays
//    - bringAppToFront
// ─────────────────────────────────────────────
class DialerMethodHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler,
    ActivityResultCallback<ActivityResult> {

    /**
     * Every branch answers result exactly once. requestDefaultDialer is the exception: it may hold
     * result in activity.pendingResult until onActivityResult.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            // ── 발신 ────────────────────────────
            "makeCall" -> {
                // True is returned whenever a phone number is given, even if no call is placed:
                // when this app is not the default dialer it only forwards onDialRequest to
                // Flutter, and when CALL_PHONE is missing nothing is placed.
                val phone = call.argument<String>("phone")
                if (phone != null) {
                    // ★★★ 기본전화 앱이 아니면 → Flutter 쪽에 발신의뢰 이벤트
                    if (!activity.isDefaultDialer()) {
                        val ch = CallConnectionService.methodChannel
                        // invokeMethod is posted to the main handler because MethodChannel calls
                        // have to run on the platform thread; if the channel is null the request
                        // is dropped.
                        if (ch != null) activity.mainHandler.post { ch.invokeMethod("onDialRequest", null) }
                    } else {
                        // ★★★ 기본전화 앱 → 네이티브 통화 실행
                        val tm = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                        if (ContextCompat.checkSelfPermission(
                                activity, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                            // Uri.fromParts takes the number as the scheme-specific part and
                            // encodes characters such as # instead of reading them as a URI
                            // fragment.
                            tm.placeCall(Uri.fromParts("tel", phone, null), Bundle())
                            // bringToFront runs 1500 ms later on the main handler, after placeCall
                            // has returned; the delay is not tied to any call state.
                            activity.mainHandler.postDelayed({ activity.bringToFront() }, 1500)
                        }
                    }
                    result.success(true)
                } else result.error("NO_PHONE", "전화번호가 없습니다", null)
            }

            // ── 통화 제어 ────────────────────────
            "endCall" -> {
                // With no current call the safe call does nothing, but success(true) is still
                // returned, the same as in the hold, unhold and answer branches.
                CallConnectionService.currentCall?.disconnect()
                result.success(true)
            }
            "holdCall" -> {
                CallConnectionService.currentCall?.hold()
                result.success(true)
            }
            "unholdCall" -> {
                CallConnectionService.currentCall?.unhold()
                result.success(true)
            }
            "answerCall" -> {
                CallConnectionService.currentCall?.answer(VideoProfile.STATE_AUDIO_ONLY)
                result.success(true)
            }

            // ── 스피커 ────────────────────────
            "setSpeaker" -> {
                // A missing enabled argument counts as false and routes audio to the earpiece; if
                // there is no service instance the route stays as it is.
                val on = call.argument<Boolean>("enabled") ?: false
                CallConnectionService.instance?.setAudioRoute(
                    if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE)
                result.success(true)
            }

            // ── 마이크 ───────────────────────
            "muteMicrophone" -> {
                val mute = call.argument<Boolean>("mute") ?: false
                val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The mute is set on the system AudioManager, not on the call, so it applies to
                // the device microphone as a whole.
                am.isMicrophoneMute = mute
                result.success(true)
            }

            // ── DTMF ──────────────────────
            "sendDtmf" -> {
                val digit = call.argument<String>("digit")
                // Only the first character is played, so "12" sends just '1'; stopDtmfTone follows
                // at once, which gives a very short tone.
                if (digit != null && digit.isNotEmpty()) {
                    CallConnectionService.currentCall?.playDtmfTone(digit[0])
                    CallConnectionService.currentCall?.stopDtmfTone()
                    result.success(true)
                } else result.error("NO_DIGIT", "DTMF digit이 없습니다", null)
            }

            // ── SMS ───────────────────────
            "sendSms" -> {
                val phone = call.argument<String>("phone")
                val message = call.argument<String>("message")
                if (phone != null && message != null) {
                    if (ContextCompat.checkSelfPermission(
                            activity, Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED) {
                        try {
                            // On Android 12 (S) and later, SmsManager comes from the system
                            // service and falls back to getDefault if that is null; older versions
                            // use getDefault directly.
                            val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                activity.getSystemService(SmsManager::class.java)
                                    ?: SmsManager.getDefault()
                            } else SmsManager.getDefault()
                            // divideMessage splits text that is longer than one SMS; a
                            // 200-character GSM text, for example, gives two parts and goes out as
                            // multipart. No sent or delivery intents are passed, so success means
                            // only that the send was handed off.
                            val parts = smsManager.divideMessage(message)
                            if (parts.size > 1)
                                smsManager.sendMultipartTextMessage(phone, null, parts, null, null)
                            else
                                smsManager.sendTextMessage(phone, null, message, null, null)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("SMS_FAILED", e.message, null)
                        }
                    } else result.error("NO_PERMISSION", "SMS 권한이 없습니다", null)
                } else result.error("INVALID_ARGS", "phone과 message가 필요합니다", null)
            }

            // ── 기본전화 앱 ────────────────
            "requestDefaultDialer" -> {
                // If the app already holds the role, true is answered at once and no dialog is
                // shown.
                if (activity.isDefaultDialer()) {
                    result.success(true)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val roleManager =
                            activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
                        // If the dialer role is not available on the device, false is answered and
                        // nothing is launched.
                        if (roleManager.isRoleAvailable(
                                RoleManager.ROLE_DIALER)) {
                            // The pending result is kept in pendingResult and answered by
                            // onActivityResult once the system dialog closes.
                            activity.pendingResult = result
                            val intent =
                                roleManager.createRequestRoleIntent(
                                    RoleManager.ROLE_DIALER)
                            activity.defaultDialerLauncher.launch(intent)
                        } else result.success(false)
                    } else {
                        // Below Q, the older ACTION_CHANGE_DEFAULT_DIALER intent names this
                        // package; it goes through the same launcher, so its answer also comes
                        // through onActivityResult.
                        activity.pendingResult = result
                        val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                            activity.packageName)
                        activity.defaultDialerLauncher.launch(intent)
                    }
                }
            }

            "isDefaultDialer" -> result.success(activity.isDefaultDialer())

            // ── 앱 제어 ─────────────────
            "bringAppToFront" -> {
                activity.bringToFront()
                result.success(true)
            }

            // ── 통화 상태 ────────────────
            "getCallState" -> result.success(CallConnectionService.state)

            // ── 오버레이 권한 ────────────────────────
            "requestOverlayPermission" -> {
                // The settings screen opens only when the overlay permission is missing, and true
                // is returned at once, so it does not mean the permission was granted; the actual
                // grant is read through canDrawOverlays.
                if (!Settings.canDrawOverlays(activity)) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${activity.packageName}")
                    )
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                }
                result.success(true)
            }
            "canDrawOverlays" -> result.success(Settings.canDrawOverlays(activity))

            else -> result.notImplemented()
        }
    }

    // 기본전화 앱 요청 결과 → 대기 중인 Flutter 결과에 현재 상태 전달
    override fun onActivityResult(result: ActivityResult) {
        // The outcome is read from isDefaultDialer rather than the result code, so cancel versus
        // OK does not matter. pendingResult is cleared so the result is answered only once.
        activity.pendingResult?.success(activity.isDefaultDialer())
        activity.pendingResult = null
    }
}
