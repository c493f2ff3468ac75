package com.elritro.nezvoni

import StubBackend
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.data.EntitlementStatus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager

val app: Application get() = RuntimeEnvironment.getApplication()

/** Idles the main looper until [condition] holds, so work handed to a worker thread can land. */
fun waitUntil(timeoutMillis: Long = 10_000L, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not reached in $timeoutMillis ms" }
        Thread.sleep(10)
    }
}

/** Access as a paid, freshly checked account would have it; set by test code alone. */
fun grantAccess(repository: AppRepository = AppRepository(app), now: Long = System.currentTimeMillis()) {
    repository.saveEntitlement(
        repository.loadEntitlement().copy(
            email = "user@example.ru",
            sessionToken = "test-session",
            status = EntitlementStatus.ACTIVE,
            checkedAtMillis = now,
            expiresAtMillis = now + 30L * 24 * 60 * 60 * 1000,
        ),
    )
}

/** The call-screening role held, and notifications allowed, as after setup. */
fun holdScreeningRoleAndNotifications() {
    val roleManager = shadowOf(app.getSystemService(RoleManager::class.java)) as ShadowRoleManager
    roleManager.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
    roleManager.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
}

/** Starts the stub backend in-process and points the app at it. */
fun startStubBackend(): StubBackend =
    StubBackend.start(0).also { AppRepository(app).saveBackendBaseUrl(it.baseUrl()) }

/** Signs in at the stub by the email code it hints back; returns the session token, not saved. */
fun signInAtStub(email: String = "user@example.ru"): String {
    val client = AppRepository(app).apiClient()
    val challenge = client.startAuth(email)
    return client.verifyAuth(email, challenge.devHintCode!!, challenge.requestId).sessionToken!!
}

/** Registers a contacts provider holding [contacts] (number to name) and grants READ_CONTACTS. */
fun installContacts(contacts: Map<String, String>) {
    FakeContactsProvider.contacts = contacts
    Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
}

/** Answers the phone-lookup and phone-list queries the app makes, from a fixed map. */
class FakeContactsProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        val lookup = if (uri.pathSegments.firstOrNull() == "phone_lookup") uri.lastPathSegment?.filter(Char::isDigit) else null
        contacts.filter { (number, _) -> lookup == null || number.filter(Char::isDigit).takeLast(10) == lookup.takeLast(10) }
            .forEach { (number, name) ->
                cursor.addRow(
                    columns.map { column ->
                        when (column) {
                            ContactsContract.CommonDataKinds.Phone.NUMBER -> number
                            ContactsContract.PhoneLookup.DISPLAY_NAME -> name
                            else -> null
                        }
                    }.toTypedArray(),
                )
            }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    companion object {
        var contacts: Map<String, String> = emptyMap()
    }
}

/** Every TextView under [root] whose text is [text], depth first. */
fun findTexts(root: android.view.View, text: String): List<android.widget.TextView> {
    val found = mutableListOf<android.widget.TextView>()
    fun walk(view: android.view.View) {
        if (view is android.widget.TextView && view.text.toString().replace('\u00A0', ' ') == text) found += view
        if (view is android.view.ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
    }
    walk(root)
    return found
}

/** All the text shown under [root], joined by new lines, with no-break spaces made plain. */
fun shownText(root: android.view.View): String {
    val lines = mutableListOf<String>()
    fun walk(view: android.view.View) {
        if (view.visibility != android.view.View.VISIBLE) return
        if (view is android.widget.TextView) lines += view.text.toString().replace('\u00A0', ' ')
        if (view is android.view.ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
    }
    walk(root)
    return lines.joinToString("\n")
}

/** Clicks the view showing [text], or the nearest clickable parent around it. */
fun clickText(root: android.view.View, text: String) {
    var view: android.view.View = findTexts(root, text).firstOrNull() ?: error("no view shows \"$text\"")
    while (!view.isClickable) view = view.parent as android.view.View
    view.performClick()
}

/** Opens MainActivity from the launcher intent and waits until its first data has loaded. */
fun launchMain(intent: android.content.Intent = android.content.Intent(android.content.Intent.ACTION_MAIN)): MainActivity =
    launchController(intent).get()

/** The same, keeping the controller that delivers new intents and recreations as the system does. */
fun launchController(
    intent: android.content.Intent = android.content.Intent(android.content.Intent.ACTION_MAIN),
): org.robolectric.android.controller.ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle(it.get()) }

/** Waits until the open section shows loaded, current data and no background work is queued. */
fun settle(activity: MainActivity) {
    waitUntil { activity.snapshot.loadedAtMillis.isNotEmpty() && activity.isIdle() }
}

/**
 * Binds the call-screening service as telecom does and hands it one call; returns the answer
 * telecom receives (null when the platform answers an outgoing call itself).
 */
fun screenCall(
    number: String,
    direction: Int = android.telecom.Call.Details.DIRECTION_INCOMING,
    callerName: String? = null,
    account: android.telecom.PhoneAccountHandle? = null,
): android.telecom.CallScreeningService.ParcelableCallResponse? {
    val service = Robolectric.buildService(com.elritro.nezvoni.calls.NeZvoniCallScreeningService::class.java).create().get()
    val binder = service.onBind(android.content.Intent(android.telecom.CallScreeningService.SERVICE_INTERFACE))
    var answer: android.telecom.CallScreeningService.ParcelableCallResponse? = null
    val adapter = object : com.android.internal.telecom.ICallScreeningAdapter.Stub() {
        override fun onScreeningResponse(
            callId: String,
            component: android.content.ComponentName,
            response: android.telecom.CallScreeningService.ParcelableCallResponse?,
        ) {
            answer = response
        }
    }
    val call = android.telecom.ParcelableCall.ParcelableCallBuilder()
        .setId("call-$number")
        .setHandle(Uri.fromParts(android.telecom.PhoneAccount.SCHEME_TEL, number, null))
        .setHandlePresentation(android.telecom.TelecomManager.PRESENTATION_ALLOWED)
        .setCallerDisplayName(callerName)
        .setCallerDisplayNamePresentation(android.telecom.TelecomManager.PRESENTATION_ALLOWED)
        .setAccountHandle(account)
        .setCallDirection(direction)
        .setCannedSmsResponses(emptyList())
        .setChildCallIds(emptyList())
        .setConferenceableCallIds(emptyList())
        .createParcelableCall()
    com.android.internal.telecom.ICallScreeningService.Stub.asInterface(binder).screenCall(adapter, call)
    shadowOf(Looper.getMainLooper()).idle()
    return answer
}
