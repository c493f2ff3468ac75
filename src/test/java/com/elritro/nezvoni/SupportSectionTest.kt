/*
 * Exercises the help section against the stub backend and a fake documents provider. It covers
 * sending a ticket with an attached file, queuing the request when the server is down, ticket
 * history and detail with reply and rating, and refusing an unsupported file while keeping the
 * draft across recreation. Form text is set through tagged inputs. Files are attached by answering
 * the ACTION_OPEN_DOCUMENT request with a content URI from FakeDocumentsProvider, whose shared map
 * is emptied before each test. Results are checked on screen and also on the server, through
 * NeZvoniApiClient with the session token and installation id.
 */
package com.elritro.nezvoni

import StubBackend
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.widget.EditText
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.network.NeZvoniApiClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportSectionTest {
    private val repository = AppRepository(app)
    private lateinit var stub: StubBackend

    @Before
    fun setUp() {
        stub = startStubBackend()
        // The provider is registered under its authority so the content URIs handed to the app
        // resolve to it.
        Robolectric.setupContentProvider(FakeDocumentsProvider::class.java, FakeDocumentsProvider.AUTHORITY)
        // The file map lives in a companion object and survives from test to test, so it is
        // emptied here.
        FakeDocumentsProvider.files.clear()
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun aTicketWithAPickedFileReachesTheServerWithItsBytes() {
        // The token is kept so the ticket can be read back from the stub as the same user.
        val token = signIn()
        val activity = openSupport()
        input(activity, SUPPORT_MESSAGE_TAG).setText("Не блокируется номер")
        // The picked file's name must show in the form before sending.
        pick(activity, FakeDocumentsProvider.add("screen.png", "image/png", byteArrayOf(1, 2, 3, 4)))
        assertTrue(shownText(activity.window.decorView).contains("screen.png"))

        clickText(activity.window.decorView, "Отправить")
        settle(activity)

        val sentMessage = text(activity, SUPPORT_FORM_MESSAGE_TAG)
        // The success message ends with the ticket id after "номер ", and that id is used to fetch
        // the ticket from the server.
        val ticketId = sentMessage.substringAfter("номер ")
        val detail = NeZvoniApiClient(stub.baseUrl(), token, repository.installationUuid()).getTicket(ticketId).ticket
        val attachment = detail.attachments.single()
        assertEquals("screen.png", attachment.fileName)
        // The stub reports the bytes it stored under the attachment id; they must equal the four
        // bytes the provider served.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), stub.uploadedBytes(attachment.id))
        // A successful send clears the message input.
        assertEquals("", input(activity, SUPPORT_MESSAGE_TAG).text.toString())
    }

    @Test
    fun withTheServerUnreachableTheRequestWaitsAndALaterOpeningDeliversIt() {
        // The port is kept so the stub can later restart at the address the app still points to.
        val port = stub.baseUrl().substringAfterLast(':').toInt()
        stub.stop()
        val activity = openSupport()
        input(activity, SUPPORT_MESSAGE_TAG).setText("Нет связи")
        pick(activity, FakeDocumentsProvider.add("log.txt", "text/plain", "строка".toByteArray()))
        clickText(activity.window.decorView, "Отправить")
        settle(activity)

        // With no server the request is kept in the repository's queue as exactly one entry.
        assertEquals("Нет связи с сервером. Обращение сохранено и уйдёт позже", text(activity, SUPPORT_FORM_MESSAGE_TAG))
        assertEquals(1, repository.loadQueuedSupportRequests().size)

        stub = StubBackend.start(port)
        // Opening the section again, with the server back, must send the queued request and leave
        // the queue empty.
        openSupport()

        assertTrue(repository.loadQueuedSupportRequests().isEmpty())
    }

    @Test
    fun historyAndDetailShowTheTicketWithItsReplyAndRatingIsChecked() {
        val token = signIn()
        val client = NeZvoniApiClient(stub.baseUrl(), token, repository.installationUuid())
        // The ticket is created directly through the API in the SILENCE_MODE category, with no
        // attachments, so the history lists it as soon as the section loads.
        val ticket = client.postTicket(com.elritro.nezvoni.network.SupportTicketPayload("SILENCE_MODE", "Тихий режим не выключается", null, null, false, false, false, emptyList()))
        val activity = openSupport()
        // The subject must appear exactly once in the history, counted the same way as in
        // SubscriptionTest.
        assertEquals(1, shownText(activity.window.decorView).split("Тихий режим не выключается").size - 1)

        // The history row shows the category title and the text joined by ": ".
        clickText(activity.window.decorView, "Тихий режим: Тихий режим не выключается")
        settle(activity)
        assertTrue(text(activity, SUPPORT_TICKET_TAG).contains("Вы: Тихий режим не выключается"))

        input(activity, SUPPORT_REPLY_TAG).setText("Уже лучше")
        clickText(activity.window.decorView, "Отправить ответ")
        settle(activity)
        assertTrue(text(activity, SUPPORT_TICKET_TAG).contains("Вы: Уже лучше"))

        clickText(activity.window.decorView, "Оценить")
        // Pressing rate before choosing a score must show the range error; choosing 4 and pressing
        // again then saves the rating.
        assertEquals("Выберите оценку от 1 до 5", text(activity, SUPPORT_TICKET_MESSAGE_TAG))
        clickText(activity.window.decorView, "4")
        clickText(activity.window.decorView, "Оценить")
        settle(activity)

        assertEquals("Оценка сохранена", text(activity, SUPPORT_TICKET_MESSAGE_TAG))
        assertTrue(text(activity, SUPPORT_TICKET_TAG).contains("Оценка: 4/5"))
        // The server's copy of the ticket must hold the chosen score.
        assertEquals(4, client.getTicket(ticket.id).ticket.ratingScore)
    }

    @Test
    fun aRefusedFileSetShowsItsViolationAndTheDraftSurvivesRecreation() {
        val controller = launchController()
        val activity = openSupport(controller.get())
        input(activity, SUPPORT_MESSAGE_TAG).setText("Черновик")
        pick(activity, FakeDocumentsProvider.add("archive.zip", "application/zip", byteArrayOf(9)))

        // A zip is outside the allowed types, so the form explains the refusal and does not list
        // the file.
        assertEquals("Такой файл не подойдёт: нужны фото, видео, PDF или TXT", text(activity, SUPPORT_FORM_MESSAGE_TAG))
        assertTrue(!shownText(activity.window.decorView).contains("archive.zip"))

        // Recreation must keep the typed draft in the message input.
        controller.recreate()
        settle(controller.get())
        assertEquals("Черновик", input(controller.get(), SUPPORT_MESSAGE_TAG).text.toString())
    }

    private fun signIn(): String {
        // Stores the session so the app uses it, and returns the token for direct API calls.
        return signInAtStub().also { repository.saveAuthSession("user@example.ru", it) }
    }

    /**
     * Opens the help tab on the given activity, or on a newly launched one, and waits for it to
     * settle.
     */
    private fun openSupport(activity: MainActivity = launchMain()): MainActivity = activity.also {
        clickText(it.window.decorView, "Помощь")
        settle(it)
    }

    /** Answers the document picker the way the system does, with one chosen file. */
    private fun pick(activity: MainActivity, uri: Uri) {
        clickText(activity.window.decorView, "Прикрепить файлы")
        // The attach button must start the system picker for a result with ACTION_OPEN_DOCUMENT.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The result is sent back with the chosen URI as its data, as the picker does for a single
        // file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Finds a tagged input anywhere in the activity's window.
     */
    private fun input(activity: MainActivity, tag: String): EditText = activity.window.decorView.findViewWithTag(tag)

    private fun text(activity: MainActivity, tag: String) =
        shownText(activity.window.decorView.findViewWithTag<android.view.View>(tag))
}

/** A documents provider as the picker's files come from: name, size, type and the bytes. */
class FakeDocumentsProvider : ContentProvider() {
    /**
     * Needs no setup, because every answer comes from the companion map.
     */
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // The last path segment is the name that add stored the file under. getValue throws
        // NoSuchElementException for a name that was never added.
        val file = files.getValue(uri.lastPathSegment!!)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // One row, holding the display name and the stored byte count as a Long; for example,
            // 4 for the four-byte image.
            addRow(arrayOf<Any>(file.first, file.third.size.toLong()))
        }
    }

    /**
     * Returns the MIME type stored for the file, such as image/png.
     */
    override fun getType(uri: Uri): String = files.getValue(uri.lastPathSegment!!).second

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The bytes are copied to a temp file because ParcelFileDescriptor.open needs a real file.
        // The requested mode is ignored, and the file is opened read-only.
        val temp = File.createTempFile("picked", ".bin").apply { writeBytes(files.getValue(uri.lastPathSegment!!).third) }
        return ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "test.documents"
        /**
         * Keyed by file name, each value holds the name, the MIME type and the bytes. Adding the
         * same name again replaces the earlier file.
         */
        val files = mutableMapOf<String, Triple<String, String, ByteArray>>()

        fun add(name: String, type: String, bytes: ByteArray): Uri {
            files[name] = Triple(name, type, bytes)
            // The URI's last segment is the name, which query, getType and openFile use as the
            // key.
            return Uri.parse("content://$AUTHORITY/document/$name")
        }
    }
}
