/*
 * Builds the support screen inside MainActivity: a new-request form, a list of past tickets, and a
 * page for one open ticket with reply and rating. When a ticket page is open it replaces the form
 * and the history. Picked files are checked by SupportAttachmentPolicy, then uploaded in the
 * background just before sending. If sending fails, the repository can queue the request and
 * deliver it later, using the same uploader. Every action changes MainActivity's support fields,
 * such as the draft, the messages, the open ticket and the rating, and then calls render() to
 * rebuild the views from those fields.
 */
package com.elritro.nezvoni

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.text.InputType
import android.widget.CheckBox
import android.widget.LinearLayout
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.DateTimeFormatters
import com.elritro.nezvoni.core.DecisionReasonDisplay
import com.elritro.nezvoni.core.DiagnosticPhoneMasker
import com.elritro.nezvoni.core.FeedbackCategory
import com.elritro.nezvoni.core.ProtectionSetupGate
import com.elritro.nezvoni.core.SupportAttachment
import com.elritro.nezvoni.core.SupportAttachmentPolicy
import com.elritro.nezvoni.core.SupportAttachmentViolation
import com.elritro.nezvoni.core.SupportCategoryPolicy
import com.elritro.nezvoni.core.SupportDiagnosticsFormatter
import com.elritro.nezvoni.core.SupportDiagnosticsSnapshot
import com.elritro.nezvoni.core.SupportRatingPolicy
import com.elritro.nezvoni.core.SupportTicketText
import com.elritro.nezvoni.core.UiDataMutation
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.data.SupportHistoryFailure
import com.elritro.nezvoni.network.SupportAttachmentMetadata
import com.elritro.nezvoni.network.SupportMessagePayload
import com.elritro.nezvoni.network.SupportTicketPayload
import com.elritro.nezvoni.support.SupportQueueAttachmentUploader
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.SupportFormState
import com.elritro.nezvoni.ui.TypeScale
import java.io.IOException

// Support (J17): the request form with diagnostics, the call log and files, the queue for when the
// server can't be reached, the history, and a ticket with its reply and rating.

internal const val REQUEST_SUPPORT_FILES = 3
/**
 * onFilesPicked only tests for this code: 4 sends picked files to the reply list, and any other
 * code sends them to the draft.
 */
internal const val REQUEST_REPLY_FILES = 4

/**
 * An open ticket takes over the whole screen. Otherwise the form is drawn first, and the history
 * card is added only once a history has loaded.
 */
internal fun MainActivity.renderSupport(container: LinearLayout) {
    val ticket = supportTicket
    if (ticket != null) {
        renderSupportTicket(container, ticket)
        return
    }
    val draft = supportDraft
    val hasAccess = !snapshot.protectionDisabledByEntitlement
    // An unknown stored name falls back to OTHER, and the policy then adjusts it for access.
    // sendSupportRequest repeats this step, so the category that is sent matches the chip shown as
    // selected.
    val category = SupportCategoryPolicy.coerceCategory(
        FeedbackCategory.entries.firstOrNull { it.name == draft.category } ?: FeedbackCategory.OTHER,
        hasAccess,
    )
    container.addView(card().apply {
        tag = SUPPORT_FORM_TAG
        addView(label("Новое обращение", TypeScale.TITLE, medium = true))
        addView(chipRows(SupportCategoryPolicy.visibleCategories(hasAccess).map { option ->
            chip(SupportTicketText.categoryTitle(option), selected = option == category) {
                // Chips store the choice and re-render to move the selection. Text fields only
                // update the draft, so typing never rebuilds the views.
                supportDraft = supportDraft.copy(category = option.name)
                render()
            }
        }))
        addView(field("Что случилось?", draft.message, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
            tag = SUPPORT_MESSAGE_TAG
            minLines = 3
            afterChange { supportDraft = supportDraft.copy(message = it) }
        })
        addView(field("Телефон или email для связи", draft.contact).apply {
            tag = SUPPORT_CONTACT_TAG
            afterChange { supportDraft = supportDraft.copy(contact = it) }
        })
        addView(checkBox("Приложить диагностику", draft.includeDiagnostics) { supportDraft = supportDraft.copy(includeDiagnostics = it) })
        // These two flags live outside the draft, so resetting the draft after a send leaves them
        // as they were.
        addView(checkBox("Приложить журнал звонков", supportIncludeLog) { supportIncludeLog = it })
        addView(checkBox("Показать номера в журнале полностью", supportFullNumbers) { supportFullNumbers = it })
        draft.attachments.forEach { attachment ->
            addView(row(attachment.fileName, "${attachment.mimeType} · ${attachment.sizeBytes} Б", R.drawable.ic_lucide_paperclip,
                trailing = label("Убрать", TypeScale.SECONDARY, Palette.ACCENT_TEXT)) {
                // Removes the attachment from the draft and re-renders so its row goes away.
                supportDraft = supportDraft.copy(attachments = supportDraft.attachments - attachment)
                render()
            })
        }
        // Set by a failed file pick, by failed validation and by the send result; cleared to null
        // after a successful file pick.
        supportFormMessage?.let { addView(label(it, TypeScale.SECONDARY, Palette.WARN).apply { tag = SUPPORT_FORM_MESSAGE_TAG }) }
        addView(button("Прикрепить файлы", primary = false) { pickFiles(REQUEST_SUPPORT_FILES) })
        addView(button("Отправить") { sendSupportRequest() })
    })

    // Stays null until loadSupportHistory delivers its first result.
    val history = supportHistory ?: return
    container.addView(card().apply {
        tag = SUPPORT_HISTORY_TAG
        addView(label("Мои обращения", medium = true))
        // The rows below list the tickets, so the summary keeps only its other lines.
        val historyText = if (history.tickets.isEmpty()) {
            history.summaryText
        } else {
            // If the full summary is A followed by B, and the queue-free summary is B, this leaves
            // A trimmed. If B is not a suffix of the full text, the full text stays as it is.
            history.summaryText.removeSuffix(history.copy(queuedCount = 0).summaryText).trim()
        }
        if (historyText.isNotEmpty()) addView(label(historyText, TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
        history.tickets.forEach { summary ->
            val title = summary.subject?.takeIf { it.isNotBlank() }?.let(SupportTicketText::subjectTitle) ?: summary.id
            addView(row(title, SupportTicketText.statusLabel(summary.status), R.drawable.ic_lucide_message_circle) { openSupportTicket(summary.id) })
        }
    })
}

/**
 * The listener is set after isChecked, so setting the initial state does not call onChange.
 */
private fun MainActivity.checkBox(title: String, checked: Boolean, onChange: (Boolean) -> Unit): CheckBox =
    CheckBox(this).apply {
        text = title
        setTextColor(Palette.TEXT)
        textSize = TypeScale.BODY
        isChecked = checked
        setOnCheckedChangeListener { _, value -> onChange(value) }
    }

/** The system document picker for support files. */
private fun MainActivity.pickFiles(requestCode: Int) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*", "application/pdf", "text/plain"))
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    // A device with no document picker shows a form message instead of crashing.
    try {
        startActivityForResult(intent, requestCode)
    } catch (_: ActivityNotFoundException) {
        supportFormMessage = "Не удалось открыть выбор файлов"
        render()
    }
}

/** Reads the picked files' name, type and size; the policy accepts the batch or says why not. */
internal fun MainActivity.onFilesPicked(requestCode: Int, data: Intent?) {
    // A single pick arrives in data, and a multiple pick arrives in clipData. Both are gathered,
    // and distinct() drops a URI that shows up in both.
    val uris = buildList {
        data?.data?.let(::add)
        val clip = data?.clipData
        if (clip != null) for (index in 0 until clip.itemCount) add(clip.getItemAt(index).uri)
    }.distinct()
    // A cancelled pick changes nothing, and any earlier message stays on screen.
    if (uris.isEmpty()) return
    val added = uris.map(::describeFile)
    val current = if (requestCode == REQUEST_REPLY_FILES) supportReplyAttachments else supportDraft.attachments
    // The policy checks the existing list and the new files together, and accepts or rejects the
    // batch as a whole. A rejected batch adds none of its files.
    val selection = SupportAttachmentPolicy.appendIfValid(current.map(::asPolicyFile), added.map(::asPolicyFile))
    // When several violations apply, each one gets its own line in the message.
    val message = if (selection.accepted) null else selection.violations.joinToString("\n", transform = ::violationText)
    if (selection.accepted) {
        // Keeps read access to each file after the picker result, so the upload can still open the
        // URI later, including from the queue. A failure to take permission is ignored.
        added.forEach { file ->
            runCatching { contentResolver.takePersistableUriPermission(Uri.parse(file.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        if (requestCode == REQUEST_REPLY_FILES) {
            supportReplyAttachments = current + added
        } else {
            supportDraft = supportDraft.copy(attachments = current + added)
        }
    }
    // On success the message becomes null, which clears any earlier error. It is written to the
    // ticket page or the form, depending on the request code.
    if (requestCode == REQUEST_REPLY_FILES) supportTicketMessage = message else supportFormMessage = message
    render()
}

/**
 * The defaults are the last path segment and size 0. They stay in place if the query throws,
 * returns no row or has a null size. Indexes 0 and 1 follow the order of the projection.
 */
private fun MainActivity.describeFile(uri: Uri): SupportAttachmentMetadata {
    var name = uri.lastPathSegment.orEmpty()
    var size = 0L
    runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0)?.let { name = it }
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
    }
    // The type is an empty string when the resolver does not know it.
    return SupportAttachmentMetadata(uri.toString(), name, contentResolver.getType(uri).orEmpty(), size)
}

/**
 * The policy sees only the name, the type and the size, never the URI.
 */
private fun asPolicyFile(file: SupportAttachmentMetadata) = SupportAttachment(file.fileName, file.mimeType, file.sizeBytes)

/**
 * The when has no else branch, so a new violation value will not compile until it has a text here.
 */
private fun violationText(violation: SupportAttachmentViolation): String = when (violation) {
    SupportAttachmentViolation.TOO_MANY_FILES -> "Можно приложить не больше 5 файлов"
    SupportAttachmentViolation.UNSUPPORTED_TYPE -> "Такой файл не подойдёт: нужны фото, видео, PDF или TXT"
    SupportAttachmentViolation.TOTAL_TOO_LARGE -> "Вместе файлы больше 150 МБ"
    SupportAttachmentViolation.VIDEO_TOO_LARGE -> "Видео больше 100 МБ"
    SupportAttachmentViolation.PHOTO_TOO_LARGE -> "Фото больше 25 МБ"
    SupportAttachmentViolation.FILE_TOO_LARGE -> "Файл больше 25 МБ"
}

/** Uploads files that have no storage key yet: a prepared upload, then the file's bytes. */
internal fun MainActivity.supportUploader(repository: AppRepository): SupportQueueAttachmentUploader =
    SupportQueueAttachmentUploader { attachments ->
        val client = repository.apiClient()
        // Keeps the order of the list. Any attachment that already has a storage key passes
        // through without being uploaded again.
        attachments.map { attachment ->
            if (!attachment.storageKey.isNullOrBlank()) return@map attachment
            val prepared = client.prepareAttachmentUpload(attachment)
            // The upload is used only if the server allows it and provides one. Otherwise the
            // server's reason, or a fixed code, is thrown as an IOException, which ends the whole
            // map.
            val upload = prepared.upload?.takeIf { prepared.allowed } ?: throw IOException(prepared.reason ?: "upload_refused")
            val input = contentResolver.openInputStream(Uri.parse(attachment.uri)) ?: throw IOException("file_unreadable")
            client.uploadPreparedAttachment(upload, input)
            // Returns a copy that carries the key, so a later retry skips this file.
            attachment.copy(storageKey = upload.storageKey)
        }
    }

/**
 * A blank message is rejected before any background work starts.
 */
private fun MainActivity.sendSupportRequest() {
    val draft = supportDraft
    if (draft.message.isBlank()) {
        supportFormMessage = "Напишите, что случилось"
        render()
        return
    }
    // These flags, the category and the diagnostics are read on the calling thread before the work
    // runs, so later edits to the form do not change this send.
    val includeLog = supportIncludeLog
    val fullNumbers = supportFullNumbers
    val category = SupportCategoryPolicy.coerceCategory(
        FeedbackCategory.entries.firstOrNull { it.name == draft.category } ?: FeedbackCategory.OTHER,
        !snapshot.protectionDisabledByEntitlement,
    )
    val diagnosticsSnapshot = diagnosticsSnapshot()
    // If the upload fails, the original attachments, without keys, are still sent, and the
    // uploader is also passed to the repository. Diagnostics and the call log are each included
    // only by their own flag, joined by a blank line, and become null when both are off. With the
    // log on and full numbers off, includeMaskedLog is true and includeFullNumbers is false; with
    // the log off, both are false.
    runInBackground(
        work = {
            val uploader = supportUploader(repository)
            val attachments = runCatching { uploader.uploadAttachments(draft.attachments) }.getOrDefault(draft.attachments)
            val diagnostics = listOfNotNull(
                SupportDiagnosticsFormatter.format(diagnosticsSnapshot).takeIf { draft.includeDiagnostics },
                callLogText(repository.loadCallLog(), mask = !fullNumbers).takeIf { includeLog },
            ).joinToString("\n\n").takeIf { it.isNotBlank() }
            repository.submitSupportTicketOrQueue(
                payload = SupportTicketPayload(
                    category = category.name,
                    message = draft.message.trim(),
                    contact = draft.contact.trim().takeIf { it.isNotEmpty() },
                    diagnostics = diagnostics,
                    includeDiagnostics = draft.includeDiagnostics,
                    includeMaskedLog = includeLog && !fullNumbers,
                    includeFullNumbers = includeLog && fullNumbers,
                    attachments = attachments,
                ),
                attachmentUploader = uploader,
            )
        },
        onResult = { result ->
            val submitted = result.getOrNull()
            supportFormMessage = when {
                // A null result means the work threw. The draft is kept so the user can try again.
                submitted == null -> "Не удалось сохранить обращение"
                // A result with sent false means the ticket was queued. The draft is cleared in
                // both cases.
                submitted.sent -> "Обращение отправлено, номер ${submitted.ticket?.id}"
                else -> "Нет связи с сервером. Обращение сохранено и уйдёт позже"
            }
            if (submitted != null) supportDraft = emptySupportDraft()
            loadSupportHistory(flush = false)
            onDataChanged(UiDataMutation.SUPPORT_QUEUE_CHANGED)
        },
    )
}

/**
 * A fresh form with the OTHER category, empty text values, a true flag and no attachments.
 */
internal fun emptySupportDraft() = SupportFormState(FeedbackCategory.OTHER.name, "", "", true, emptyList())

/** Diagnostics for the ticket, from Build, the permissions, the role, access and the queue. */
private fun MainActivity.diagnosticsSnapshot(): SupportDiagnosticsSnapshot {
    val permissions = snapshot.permissions
    // Build fields that are null become empty strings. Call filtering counts as active only when
    // setup is complete and the entitlement has not turned protection off.
    return SupportDiagnosticsSnapshot(
        app = AppVersionFormatter.format(getString(R.string.app_name), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong()),
        installChannel = BuildConfig.BILLING_CHANNEL,
        androidSdk = Build.VERSION.SDK_INT,
        androidRelease = Build.VERSION.RELEASE.orEmpty(),
        androidCodename = Build.VERSION.CODENAME.orEmpty(),
        androidSecurityPatch = Build.VERSION.SECURITY_PATCH.orEmpty(),
        androidIncremental = Build.VERSION.INCREMENTAL.orEmpty(),
        deviceManufacturer = Build.MANUFACTURER.orEmpty(),
        deviceBrand = Build.BRAND.orEmpty(),
        deviceModel = Build.MODEL.orEmpty(),
        deviceProduct = Build.PRODUCT.orEmpty(),
        deviceName = Build.DEVICE.orEmpty(),
        deviceHardware = Build.HARDWARE.orEmpty(),
        deviceBoard = Build.BOARD.orEmpty(),
        bootloader = Build.BOOTLOADER.orEmpty(),
        buildId = Build.ID.orEmpty(),
        buildDisplay = Build.DISPLAY.orEmpty(),
        buildFingerprint = Build.FINGERPRINT.orEmpty(),
        buildType = Build.TYPE.orEmpty(),
        buildTags = Build.TAGS.orEmpty(),
        supportedAbis = Build.SUPPORTED_ABIS.toList(),
        kernelVersion = System.getProperty("os.version").orEmpty(),
        osArchitecture = System.getProperty("os.arch").orEmpty(),
        callScreeningRole = permissions.isCallScreeningRoleHeld,
        contactsPermission = permissions.contactsPermissionGranted,
        callLogPermission = permissions.callLogPermissionGranted,
        notificationsPermission = permissions.canPostNotifications,
        callFilteringActive = ProtectionSetupGate.isComplete(permissions.isCallScreeningRoleHeld, permissions.contactsPermissionGranted) &&
            !snapshot.protectionDisabledByEntitlement,
        entitlementStatus = entitlement?.status?.name.orEmpty(),
        queuedSupport = snapshot.queuedSupportRequests,
    )
}

/** The app's call log as lines, numbers masked unless [mask] is off. */
private fun callLogText(entries: List<CallLogEntry>, mask: Boolean): String =
    (listOf("Журнал звонков:") + entries.map { entry ->
        "${DateTimeFormatters.formatDateTime(entry.createdAtMillis)} · ${DiagnosticPhoneMasker.mask(entry.phoneNumber, mask)} · " +
            "${entry.decision.name} · ${DecisionReasonDisplay.label(entry.reason)}"
    }).joinToString("\n")

/** Opening the section: delivers what is queued, then loads the history. */
internal fun MainActivity.loadSupportHistory(flush: Boolean = true) {
    // Errors from flushing the queue are ignored, so the history still loads. Without a session
    // token, only the local snapshot is used; with one, the server's tickets are fetched, and a
    // failed fetch is recorded as a failure in the snapshot. If the work itself fails, the
    // previous history stays, but onDataChanged is still called.
    runInBackground(
        work = {
            if (flush) runCatching { repository.flushQueuedSupport(repository.apiClient(), supportUploader(repository)) }
            if (repository.loadEntitlement().sessionToken.isNullOrBlank()) {
                repository.loadSupportHistorySnapshot()
            } else {
                runCatching { repository.apiClient().getTickets().tickets }.fold(
                    onSuccess = { repository.loadSupportHistorySnapshot(tickets = it) },
                    onFailure = { repository.loadSupportHistorySnapshot(failure = SupportHistoryFailure.from(it)) },
                )
            }
        },
        onResult = { result ->
            result.getOrNull()?.let { supportHistory = it }
            onDataChanged(UiDataMutation.SUPPORT_QUEUE_CHANGED)
        },
    )
}

/**
 * Clears the text so the loading label shows, and clears the reply files. The reply text is not
 * cleared.
 */
private fun MainActivity.openSupportTicket(ticketId: String) {
    supportTicket = SupportTicketPage(ticketId, null)
    supportTicketMessage = null
    supportReplyAttachments = emptyList()
    render()
    // The check on the id drops a result for a ticket that has since been closed or replaced by
    // another.
    runInBackground(
        work = { AppRepository.supportTicketDetailText(repository.apiClient().getTicket(ticketId).ticket) },
        onResult = { result ->
            if (supportTicket?.ticketId == ticketId) {
                // On failure, the error text is shown where the ticket text would be.
                supportTicket = SupportTicketPage(ticketId, result.getOrElse { "Не удалось загрузить обращение. Проверьте интернет" })
                render()
            }
        },
    )
}

/** The open ticket: its id and its text, null while it loads. */
internal data class SupportTicketPage(val ticketId: String, val text: String?)

private fun MainActivity.renderSupportTicket(container: LinearLayout, page: SupportTicketPage) {
    container.addView(card().apply {
        tag = SUPPORT_TICKET_TAG
        addView(label(page.text ?: "Загружаем обращение…", TypeScale.BODY))
    })
    /**
     * The ticket message sits between the ticket card and the reply card.
     */
    supportTicketMessage?.let { container.addView(label(it, TypeScale.SECONDARY, Palette.WARN).apply { tag = SUPPORT_TICKET_MESSAGE_TAG }) }
    container.addView(card().apply {
        addView(label("Ответить", medium = true))
        addView(field("Ваш ответ", supportReplyText, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
            tag = SUPPORT_REPLY_TAG
            afterChange { supportReplyText = it }
        })
        // Unlike the draft's files, reply files cannot be removed here.
        supportReplyAttachments.forEach { attachment ->
            addView(row(attachment.fileName, attachment.mimeType, R.drawable.ic_lucide_paperclip))
        }
        addView(button("Прикрепить файлы", primary = false) { pickFiles(REQUEST_REPLY_FILES) })
        addView(button("Отправить ответ") { sendReply(page.ticketId) })
    })
    container.addView(card().apply {
        addView(label("Оценить ответ", medium = true))
        // A rating of 0, the value after closing, leaves every chip unselected.
        addView(chipRows((1..5).map { score ->
            chip(score.toString(), selected = score == supportRating) {
                supportRating = score
                render()
            }
        }))
        addView(field("Комментарий (необязательно)", supportRatingComment).apply {
            tag = SUPPORT_RATING_COMMENT_TAG
            afterChange { supportRatingComment = it }
        })
        addView(button("Оценить", primary = false) { rateTicket(page.ticketId) })
    })
    container.addView(button("К обращениям", primary = false) { closeSupportTicket() })
}

/**
 * A reply that is empty after trimming is ignored without any message.
 */
private fun MainActivity.sendReply(ticketId: String) {
    val text = supportReplyText.trim()
    if (text.isEmpty()) return
    val files = supportReplyAttachments
    // Only a true result counts as sent; false and a failed call both show the queued text.
    // openSupportTicket clears the ticket message, so the message is saved and put back
    // afterwards. It then appears on the next render, for example when the ticket text arrives.
    runInBackground(
        work = {
            val uploader = supportUploader(repository)
            val attachments = runCatching { uploader.uploadAttachments(files) }.getOrDefault(files)
            repository.submitSupportMessageOrQueue(SupportMessagePayload(ticketId, text, attachments), attachmentUploader = uploader)
        },
        onResult = { result ->
            supportTicketMessage = if (result.getOrDefault(false)) "Ответ отправлен" else "Нет связи с сервером. Ответ сохранён и уйдёт позже"
            supportReplyText = ""
            supportReplyAttachments = emptyList()
            val message = supportTicketMessage
            openSupportTicket(ticketId)
            supportTicketMessage = message
            onDataChanged(UiDataMutation.SUPPORT_QUEUE_CHANGED)
        },
    )
}

/**
 * Validation fails on a rating that SupportRatingPolicy rejects, such as the 0 left by closing a
 * ticket.
 */
private fun MainActivity.rateTicket(ticketId: String) {
    val rating = supportRating
    if (!SupportRatingPolicy.isValid(rating)) {
        supportTicketMessage = "Выберите оценку от 1 до 5"
        render()
        return
    }
    val comment = supportRatingComment
    // On success the ticket is reloaded, which clears the message, so the message is set again
    // afterwards. On failure the page and its comment stay as they are. The rating and comment are
    // not reset after success.
    runInBackground(
        work = { repository.apiClient().postTicketRating(ticketId, rating, comment) },
        onResult = { result ->
            val message = result.fold(
                onSuccess = { SupportRatingPolicy.successMessage() },
                onFailure = { SupportRatingPolicy.errorMessage(it.message) },
            )
            if (result.isSuccess) openSupportTicket(ticketId)
            supportTicketMessage = message
            render()
        },
    )
}

/**
 * Resets the rating state and reloads the history without flushing the queue. Reply text is kept
 * until it is sent.
 */
internal fun MainActivity.closeSupportTicket() {
    supportTicket = null
    supportTicketMessage = null
    supportRating = 0
    supportRatingComment = ""
    render()
    loadSupportHistory(flush = false)
}

/**
 * Tag values set on the support views above.
 */
internal const val SUPPORT_FORM_TAG = "support-form"
internal const val SUPPORT_MESSAGE_TAG = "support-message"
internal const val SUPPORT_CONTACT_TAG = "support-contact"
internal const val SUPPORT_FORM_MESSAGE_TAG = "support-form-message"
internal const val SUPPORT_HISTORY_TAG = "support-history"
internal const val SUPPORT_TICKET_TAG = "support-ticket"
internal const val SUPPORT_TICKET_MESSAGE_TAG = "support-ticket-message"
internal const val SUPPORT_REPLY_TAG = "support-reply"
internal const val SUPPORT_RATING_COMMENT_TAG = "support-rating-comment"
