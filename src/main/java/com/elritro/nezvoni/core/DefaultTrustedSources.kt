/*
 * Builds a fixed catalogue of built-in caller records once, when the singleton initialises, and
 * splits it by status into derived lists. Every entry is made by the private record helper, which
 * wraps a TrustedSource and copies its status, source title and notes onto the outer record. Only
 * records with status OUTBOUND_CONFIRMED reach automaticAllowlist and all. The three other lists
 * keep the whole record rather than the inner source, so callers can still read its status and
 * notes.
 */
package com.elritro.nezvoni.core

// Lists of trusted sources derived from records, each filtered by status.
object DefaultTrustedSources {
    /**
     * Sample data: a short list of public service numbers, one or more per status. Declared first,
     * because the lists below are built from it when the object initialises.
     */
    val records: List<DefaultTrustedSourceRecord> = listOf(
        record(
            id = "builtin-sber",
            title = "Сбербанк",
            phoneNumber = "+74955005550",
            category = "Банк",
            source = "https://www.sberbank.ru/ru/person/contacts",
            sourceTitle = "Контакты Сбербанка",
            notes = "Звонки клиентам с городского номера банка",
        ),
        record(
            id = "builtin-vtb",
            title = "ВТБ",
            phoneNumber = "+74957772***",
            category = "Банк",
            source = "https://www.vtb.ru/kontakty/",
            sourceTitle = "Контакты ВТБ",
            notes = "Исходящие звонки банка из одного диапазона",
            matchType = TrustedSourceMatchType.MASK,
        ),
        record(
            id = "builtin-gosuslugi",
            title = "Госуслуги",
            phoneNumber = "+78001007010",
            category = "Госсервис",
            source = "https://www.gosuslugi.ru/help",
            sourceTitle = "Служба поддержки Госуслуг",
            notes = "Звонки службы поддержки",
            verifiedUntil = "2030-12-31",
        ),
        record(
            id = "builtin-fns",
            title = "ФНС России",
            phoneNumber = "+78002222222",
            category = "Госорган",
            source = "https://www.nalog.gov.ru/rn77/about_fts/contacts/",
            sourceTitle = "Контакт-центр ФНС",
            notes = "Единый контакт-центр налоговой службы",
        ),
        record(
            id = "builtin-pochta",
            title = "Почта России",
            phoneNumber = "+78001000000",
            category = "Доставка",
            source = "https://www.pochta.ru/support",
            sourceTitle = "Поддержка Почты России",
            notes = "Уведомления о посылках",
        ),
        record(
            id = "builtin-tbank",
            title = "Т-Банк",
            phoneNumber = "+78005551010",
            category = "Банк",
            source = "https://www.tbank.ru/about/contacts/",
            sourceTitle = "Контакты Т-Банка",
            notes = "Номер только для входящих звонков клиентов",
            status = TrustedSourceStatus.CONTACT_CENTER_ONLY,
        ),
        record(
            id = "builtin-cbr",
            title = "Банк России",
            phoneNumber = "+78003003000",
            category = "Госорган",
            source = "https://www.cbr.ru/contacts/",
            sourceTitle = "Контакты Банка России",
            notes = "Банк России не звонит гражданам",
            status = TrustedSourceStatus.EXCLUDED,
        ),
        record(
            id = "builtin-ozon",
            title = "Ozon",
            phoneNumber = "+78002346706",
            category = "Маркетплейс",
            source = "https://www.ozon.ru/help/",
            sourceTitle = "Помощь Ozon",
            notes = "Исходящие звонки не подтверждены",
            status = TrustedSourceStatus.NEEDS_REVIEW,
        ),
    )

    /**
     * Keeps each confirmed record's inner TrustedSource in declaration order. The sample data
     * gives five entries: every record declared without an explicit status counts, including the
     * MASK entry, because record defaults status to OUTBOUND_CONFIRMED. A new entry therefore
     * lands here unless it passes another status.
     */
    val automaticAllowlist: List<TrustedSource> = records
        .filter { it.status == TrustedSourceStatus.OUTBOUND_CONFIRMED }
        .map { it.source }

    /**
     * Points to the same list as automaticAllowlist, so despite its name it leaves out
     * contact-center-only, excluded and needs-review entries. Code that needs every built-in entry
     * has to read records instead.
     */
    val all: List<TrustedSource> = automaticAllowlist

    /**
     * Holds full records, not their TrustedSource, and none of them reach the allowlist. With the
     * sample data it has exactly one entry.
     */
    val contactCenterOnly: List<DefaultTrustedSourceRecord> = records
        .filter { it.status == TrustedSourceStatus.CONTACT_CENTER_ONLY }

    /**
     * Excluded records are kept as data rather than dropped, so they stay visible apart from the
     * allowlist. The sample data puts one entry here.
     */
    val excluded: List<DefaultTrustedSourceRecord> = records
        .filter { it.status == TrustedSourceStatus.EXCLUDED }

    /**
     * Records waiting for outbound calls to be confirmed, kept out of the allowlist until their
     * status changes. The sample data puts one entry here.
     */
    val needsReview: List<DefaultTrustedSourceRecord> = records
        .filter { it.status == TrustedSourceStatus.NEEDS_REVIEW }

    /**
     * Passes status both as trustStatus on the inner TrustedSource and as status on the outer
     * record, so the two always agree for built-in entries; sourceTitle and notes are duplicated
     * the same way. Omitted arguments mean an outbound-confirmed, EXACT-match entry with no
     * verifiedUntil, and verifiedAt is the same fixed value for every entry.
     */
    private fun record(
        id: String,
        title: String,
        phoneNumber: String,
        category: String,
        source: String,
        sourceTitle: String,
        notes: String,
        status: TrustedSourceStatus = TrustedSourceStatus.OUTBOUND_CONFIRMED,
        matchType: TrustedSourceMatchType = TrustedSourceMatchType.EXACT,
        verifiedUntil: String? = null,
    ): DefaultTrustedSourceRecord = DefaultTrustedSourceRecord(
        source = TrustedSource(
            id = id,
            title = title,
            phoneNumber = phoneNumber,
            category = category,
            source = source,
            verifiedAt = "2025-06-01",
            trustStatus = status,
            matchType = matchType,
            sourceTitle = sourceTitle,
            notes = notes,
            verifiedUntil = verifiedUntil,
        ),
        status = status,
        sourceTitle = sourceTitle,
        notes = notes,
    )
}
