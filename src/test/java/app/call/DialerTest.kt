/*
 * Robolectric tests that drive MainActivity through its channel as Dart would, then check what
 * reaches Android: Telecom, audio, SMS, role requests, settings screens and notifications.
 * bindTelecom creates CallConnectionService and installs a proxy IInCallAdapter that records every
 * request meant for Telecom in toTelecom. telecomCall then adds or updates one call with id "c".
 */
package app.call

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.view.ViewGroup
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.android.internal.telephony.ISms
import com.callpro.callpro_app.CallConnectionService
import com.callpro.callpro_app.IncomingCallActivity
import com.callpro.callpro_app.MainActivity
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DialerTest {
    private lateinit var activity: MainActivity
    /**
     * Each entry is a method name followed by its arguments joined with ", ", for example
     * "answerCall c, 0".
     */
    private val toTelecom = mutableListOf<String>()
    private lateinit var telecom: IInCallService

    @Before
    fun launch() {
        // Companion fields are static and outlive a test, so a call left by an earlier test would
        // otherwise leak into this one.
        CallConnectionService.currentCall = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Gives the Reply's answer: a value, "error CODE" or "notImplemented".
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = activity.dart(method, mapOf(*args)).answer
    private fun <T> service(type: Class<T>) = activity.getSystemService(type)!!
    /**
     * isDefaultDialer compares the default dialer package with packageName, so this makes it true.
     */
    private fun makeDefault() = shadowOf(service(TelecomManager::class.java)).setDefaultDialerPackage(activity.packageName)

    // Plays Telecom: binds the InCallService to an adapter that records what reaches Telecom
    private fun bindTelecom() {
        val service = Robolectric.buildService(CallConnectionService::class.java).create().get()
        // Casting the binder to IInCallService lets the test act as Telecom's side of the binding.
        telecom = service.onBind(Intent(InCallService.SERVICE_INTERFACE)) as IInCallService
        // asBinder answers with a fresh Binder. Every other method is recorded and returns null.
        telecom.setInCallAdapter(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, a ->
            if (m.name == "asBinder") Binder() else { toTelecom += "${m.name} ${a?.joinToString()}"; null }
        } as IInCallAdapter)
        // The service handles these messages on the main looper, so they take effect only after
        // idle.
        idle()
    }

    private fun telecomCall(state: Int, add: Boolean = false) {
        // The id is "c" every time, so updateCall changes the call that addCall created.
        val call = ParcelableCall.ParcelableCallBuilder().setId("c").setState(state)
            .setHandle(Uri.parse("tel:0101234")).setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList()).createParcelableCall()
        if (add) telecom.addCall(call) else telecom.updateCall(call)
        idle()
    }

    @Test
    fun makeCall() {
        val toDart = activity.flutterEngine.dartExecutor.binaryMessenger.invokedOnDart
        // While this app is not the default dialer, makeCall answers true but only sends
        // onDialRequest to Dart.
        assertEquals(true, call("makeCall", "phone" to "0101234"))
        assertEquals("onDialRequest", toDart.single().method)
        // A missing phone argument is rejected with NO_PHONE.
        assertEquals("error NO_PHONE", call("makeCall"))

        makeDefault()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        // As default dialer with CALL_PHONE granted, the call is placed through TelecomManager.
        assertEquals(true, call("makeCall", "phone" to "0101234"))
        assertEquals("tel:0101234", shadowOf(service(TelecomManager::class.java)).lastOutgoingCall.address.toString())
        // Bringing the app to front is delayed. Nothing starts at once, but MainActivity has
        // started by 1500 ms of looper time.
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The placed call adds no message to Dart, so the count stays at 1.
        assertEquals(1, toDart.size)
    }

    @Test
    fun currentCallReachesTelecom() {
        val controls = listOf("endCall", "holdCall", "unholdCall", "answerCall")
        // With no current call, each control still answers true.
        controls.forEach { assertEquals(true, call(it)) }
        bindTelecom()
        telecomCall(Call.STATE_ACTIVE, add = true)
        controls.forEach { call(it) }
        call("setSpeaker", "enabled" to true)
        call("setSpeaker", "enabled" to false)
        call("sendDtmf", "digit" to "12")
        // Speaker on maps to route 8 (ROUTE_SPEAKER) and off to route 1 (ROUTE_EARPIECE). For "12"
        // only the first digit is played, then the tone is stopped.
        assertEquals(listOf("disconnectCall c", "holdCall c", "unholdCall c", "answerCall c, 0", "setAudioRoute 8, null",
            "setAudioRoute 1, null", "playDtmfTone c, 1", "stopDtmfTone c"), toTelecom)
        assertEquals("error NO_DIGIT", call("sendDtmf", "digit" to ""))
    }

    @Test
    fun muteMicrophone() {
        val audio = service(AudioManager::class.java)
        call("muteMicrophone", "mute" to true)
        assertTrue(audio.isMicrophoneMute)
        call("muteMicrophone", "mute" to false)
        assertEquals(false, audio.isMicrophoneMute)
    }

    @Test
    fun sendSms() {
        // Registers a fake "isms" service so SmsManager can send. Methods returning int answer 1,
        // boolean methods answer false, and all others answer a Binder.
        ShadowServiceManager.addBinderService("isms", ISms::class.java,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
                when (m.returnType) { Int::class.java -> 1; Boolean::class.java -> false; else -> Binder() }
            } as ISms)
        val sms = shadowOf(service(SmsManager::class.java))
        // 200 characters is past the 160 that fit one SMS, so this message must go as multipart.
        val long = "a".repeat(200)
        // The permission is checked before the arguments. Only after the grant does a missing
        // message give INVALID_ARGS.
        assertEquals("error NO_PERMISSION", call("sendSms", "phone" to "0101234", "message" to "hi"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.SEND_SMS)
        assertEquals("error INVALID_ARGS", call("sendSms", "phone" to "0101234"))
        assertEquals(true, call("sendSms", "phone" to "0101234", "message" to "hi"))
        assertEquals("hi", sms.lastSentTextMessageParams.text)
        assertEquals(true, call("sendSms", "phone" to "0101234", "message" to long))
        assertEquals(long, sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    @Test
    fun requestDefaultDialer() {
        // With no other role holder, the request answers false and starts nothing.
        assertEquals(false, call("requestDefaultDialer"))
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, "other.dialer", Process.myUserHandle())
        val pending = activity.dart("requestDefaultDialer", emptyMap())
        val request = shadowOf(activity).nextStartedActivityForResult
        // Once another app holds the role, the request opens a screen for result, and the answer
        // waits until that result arrives.
        assertNull(pending.answer)
        makeDefault()
        shadowOf(activity).receiveResult(request.intent, 0, null)
        idle()
        // The answer is true even though the result code is 0, so it follows the default-dialer
        // check rather than the code.
        assertEquals(true, pending.answer)
        assertEquals(true, call("requestDefaultDialer"))
        // When already default, the request answers true without opening a screen.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun defaultDialerFrontAndCallState() {
        assertEquals(false, call("isDefaultDialer"))
        makeDefault()
        assertEquals(true, call("isDefaultDialer"))
        assertEquals(true, call("bringAppToFront"))
        val front = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, front.component!!.className)
        assertTrue(front.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        // With no current call, the state falls back to STATE_DISCONNECTED.
        assertEquals(Call.STATE_DISCONNECTED, call("getCallState"))
        bindTelecom()
        telecomCall(Call.STATE_HOLDING, add = true)
        assertEquals(Call.STATE_HOLDING, call("getCallState"))
    }

    @Test
    fun overlays() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission, the request opens the overlay settings for this package and
        // still answers true.
        assertEquals(true, call("requestOverlayPermission"))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        assertEquals(false, call("canDrawOverlays"))
        ShadowSettings.setCanDrawOverlays(true)
        call("requestOverlayPermission")
        // Once overlays are allowed, the request starts no screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(true, call("canDrawOverlays"))
    }

    @Test
    fun unknownMethod() {
        // A method the handler does not know answers notImplemented.
        assertEquals("notImplemented", call("fooBar"))
    }

    @Test
    fun incomingCall() {
        val nm = shadowOf(service(NotificationManager::class.java))
        bindTelecom()
        telecomCall(Call.STATE_RINGING, add = true)
        assertEquals("0101234", CallConnectionService.currentNumber)
        // Builds the incoming screen from the single notification's full-screen intent, as the
        // system would.
        val screenIntent = shadowOf(nm.allNotifications.single().fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, screenIntent).setup().get()
        val layout = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Child 0 is the number and child 1 is the answer button.
        layout.getChildAt(1).performClick()
        assertEquals(listOf("answerCall c, 0"), toTelecom)

        // When the call becomes active, the incoming screen finishes and the ringing notification
        // gives way to the ongoing one, 1002.
        telecomCall(Call.STATE_ACTIVE)
        assertTrue(screen.isFinishing)
        assertEquals(listOf(nm.getNotification(1002)!!), nm.allNotifications)

        // Disconnecting removes every notification and clears the shared call.
        telecomCall(Call.STATE_DISCONNECTED)
        assertEquals(0, nm.allNotifications.size)
        assertNull(CallConnectionService.currentCall)
        assertEquals(Call.STATE_DISCONNECTED, call("getCallState"))
    }
}
