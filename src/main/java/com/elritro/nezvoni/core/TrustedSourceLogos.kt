/*
 * Maps a display group to a logo key by testing its lowercased title, then its site host, then its
 * category against fixed keyword tables, and returns a default key when none match. resolve is the
 * only entry point. The three private lookups each return null for "no match", so resolve can
 * chain them with elvis operators. The object holds no state, so calls need no ordering. Within
 * each table the first matching branch wins, so the position of a branch decides which key a group
 * matching several entries receives.
 */
package com.elritro.nezvoni.core

object TrustedSourceLogos {
    /**
     * Always returns a key, never null. A title hit overrides any host hit, and the category is
     * consulted only when neither the title nor the host matched. For example, a group whose title
     * has no keyword but whose host is "online.vtb.ru" gets VTB from hostLogo.
     */
    fun resolve(group: TrustedSourceDisplayGroup): TrustedSourceLogoKey {
        // All three inputs are lowercased here because every keyword below is written in
        // lowercase. Kotlin's lowercase() uses the invariant locale, so results do not depend on
        // the device language.
        val title = group.title.lowercase()
        val host = group.siteHost.lowercase()
        val category = group.category.lowercase()
        return titleLogo(title)
            ?: hostLogo(host)
            ?: categoryLogo(category)
            ?: TrustedSourceLogoKey.DEFAULT_APP
    }

    /**
     * Mostly substring tests, so a keyword may match anywhere inside a longer title. When a title
     * holds keywords from two branches, the earlier branch decides the key. Returns null so
     * resolve falls through to the host check.
     */
    private fun titleLogo(title: String): TrustedSourceLogoKey? {
        return when {
            "ozon" in title -> TrustedSourceLogoKey.OZON
            "фнс" in title || "налог" in title -> TrustedSourceLogoKey.FNS
            "социальный фонд" in title -> TrustedSourceLogoKey.SFR
            "роспотребнадзор" in title -> TrustedSourceLogoKey.ROSPOTREBNADZOR
            "почта россии" in title -> TrustedSourceLogoKey.POCHTA
            "сбер" in title -> TrustedSourceLogoKey.SBER
            "банк россии" in title -> TrustedSourceLogoKey.CBR
            "экстренных служб" in title -> TrustedSourceLogoKey.MCHS
            "госуслуг" in title -> TrustedSourceLogoKey.GOSUSLUGI
            "росгосстрах" in title -> TrustedSourceLogoKey.RGS
            "почта банк" in title -> TrustedSourceLogoKey.POCHTABANK
            "втб" in title -> TrustedSourceLogoKey.VTB
            "псб" in title -> TrustedSourceLogoKey.PSB
            "совком" in title -> TrustedSourceLogoKey.SOVCOMBANK
            "единый оператор газификации" in title -> TrustedSourceLogoKey.CONNECTGAS
            "россети" in title -> TrustedSourceLogoKey.ROSSETI
            "мтс банк" in title -> TrustedSourceLogoKey.MTSBANK
            "газпромбанк" in title -> TrustedSourceLogoKey.GAZPROMBANK
            "альфа" in title -> TrustedSourceLogoKey.ALFABANK
            "т-банк" in title -> TrustedSourceLogoKey.TBANK
            "россельхозбанк" in title -> TrustedSourceLogoKey.RSHB
            "дом.рф" in title -> TrustedSourceLogoKey.DOMRF
            // Unlike its neighbours, this branch needs the whole lowercased title to equal the
            // keyword. A title with any extra text skips it and may still be matched by hostLogo.
            title == "мкб" -> TrustedSourceLogoKey.MKB
            "юникредит" in title -> TrustedSourceLogoKey.UNICREDIT
            "райффайзен" in title -> TrustedSourceLogoKey.RAIFFEISEN
            "точка" in title -> TrustedSourceLogoKey.TOCHKA
            "тойота банк" in title -> TrustedSourceLogoKey.TOYOTA_BANK
            "модульбанк" in title -> TrustedSourceLogoKey.MODULBANK
            "делобанк" in title -> TrustedSourceLogoKey.DELOBANK
            "бланк банк" in title -> TrustedSourceLogoKey.BLANC
            "сдм" in title -> TrustedSourceLogoKey.SDM
            "яндекс банк" in title -> TrustedSourceLogoKey.YANDEX_BANK
            "вб банк" in title -> TrustedSourceLogoKey.WB_BANK
            "ю\u043coney" in title || "юmoney" in title || "юkassa" in title || "юкасса" in title -> TrustedSourceLogoKey.YOOMONEY
            "русский стандарт" in title -> TrustedSourceLogoKey.RSB
            "отп" in title -> TrustedSourceLogoKey.OTPBANK
            "ренессанс" in title -> TrustedSourceLogoKey.RENAISSANCE
            "санкт-петербург" in title -> TrustedSourceLogoKey.BSPB
            "ак барс" in title -> TrustedSourceLogoKey.AKBARS
            "уралсиб" in title -> TrustedSourceLogoKey.URALSIB
            "абсолют" in title -> TrustedSourceLogoKey.ABSOLUT
            "локо" in title -> TrustedSourceLogoKey.LOCKOBANK
            "авангард" in title -> TrustedSourceLogoKey.AVANGARD
            "хоум" in title || "хкф" in title -> TrustedSourceLogoKey.HOME_BANK
            "киви" in title -> TrustedSourceLogoKey.QIWI
            else -> null
        }
    }

    private fun hostLogo(host: String): TrustedSourceLogoKey? {
        return when {
            host.endsWith("vtb.ru") -> TrustedSourceLogoKey.VTB
            host.endsWith("psbank.ru") -> TrustedSourceLogoKey.PSB
            host.endsWith("sovcombank.ru") -> TrustedSourceLogoKey.SOVCOMBANK
            host.endsWith("connectgas.ru") -> TrustedSourceLogoKey.CONNECTGAS
            host.endsWith("rossetimr.ru") -> TrustedSourceLogoKey.ROSSETI
            host.endsWith("mtsbank.ru") -> TrustedSourceLogoKey.MTSBANK
            host.endsWith("ozon.com") || host.endsWith("ozon.ru") -> TrustedSourceLogoKey.OZON
            host.endsWith("nalog.gov.ru") -> TrustedSourceLogoKey.FNS
            host.endsWith("sfr.gov.ru") -> TrustedSourceLogoKey.SFR
            // Uses contains rather than endsWith, so the domain matches wherever it occurs in the
            // host, not only at its end.
            host.contains("rospotrebnadzor.ru") -> TrustedSourceLogoKey.ROSPOTREBNADZOR
            host.endsWith("tracking.pochta.ru") || host.endsWith("pochta.ru") -> TrustedSourceLogoKey.POCHTA
            host.endsWith("sberbank.ru") -> TrustedSourceLogoKey.SBER
            host.endsWith("cbr.ru") -> TrustedSourceLogoKey.CBR
            host.endsWith("mchs.gov.ru") -> TrustedSourceLogoKey.MCHS
            // Two different suffixes share this key, and any host ending in either of them gets
            // it.
            host.endsWith("gosuslugi.ru") || host.endsWith("rg.ru") -> TrustedSourceLogoKey.GOSUSLUGI
            host.endsWith("rgs.ru") -> TrustedSourceLogoKey.RGS
            host.endsWith("gazprombank.ru") -> TrustedSourceLogoKey.GAZPROMBANK
            host.endsWith("alfabank.ru") -> TrustedSourceLogoKey.ALFABANK
            host.endsWith("tbank.ru") -> TrustedSourceLogoKey.TBANK
            host.endsWith("rshb.ru") -> TrustedSourceLogoKey.RSHB
            host.endsWith("domrfbank.ru") -> TrustedSourceLogoKey.DOMRF
            host.endsWith("mkb.ru") -> TrustedSourceLogoKey.MKB
            host.endsWith("unicreditbank.ru") -> TrustedSourceLogoKey.UNICREDIT
            host.endsWith("raiffeisen.ru") -> TrustedSourceLogoKey.RAIFFEISEN
            host.endsWith("tochka.com") -> TrustedSourceLogoKey.TOCHKA
            host.endsWith("toyota-bank.ru") -> TrustedSourceLogoKey.TOYOTA_BANK
            host.endsWith("modulbank.ru") -> TrustedSourceLogoKey.MODULBANK
            host.endsWith("delo.ru") -> TrustedSourceLogoKey.DELOBANK
            host.endsWith("blanc.ru") -> TrustedSourceLogoKey.BLANC
            host.endsWith("sdm.ru") -> TrustedSourceLogoKey.SDM
            host.endsWith("yandex.ru") -> TrustedSourceLogoKey.YANDEX_BANK
            host.endsWith("wb-bank.ru") -> TrustedSourceLogoKey.WB_BANK
            host.endsWith("yoomoney.ru") -> TrustedSourceLogoKey.YOOMONEY
            host.endsWith("rsb.ru") -> TrustedSourceLogoKey.RSB
            host.endsWith("otpbank.ru") -> TrustedSourceLogoKey.OTPBANK
            host.endsWith("rencredit.ru") -> TrustedSourceLogoKey.RENAISSANCE
            host.endsWith("bspb.ru") -> TrustedSourceLogoKey.BSPB
            host.endsWith("akbars.ru") -> TrustedSourceLogoKey.AKBARS
            host.endsWith("uralsib.ru") -> TrustedSourceLogoKey.URALSIB
            host.endsWith("absolutbank.ru") -> TrustedSourceLogoKey.ABSOLUT
            host.endsWith("lockobank.ru") -> TrustedSourceLogoKey.LOCKOBANK
            host.endsWith("avangard.ru") -> TrustedSourceLogoKey.AVANGARD
            host.endsWith("pochtabank.ru") -> TrustedSourceLogoKey.POCHTABANK
            host.endsWith("homecredit.ru") -> TrustedSourceLogoKey.HOME_BANK
            host.endsWith("qiwi.com") -> TrustedSourceLogoKey.QIWI
            else -> null
        }
    }

    /**
     * Last resort before the default key. Only a category exactly equal to "банк", or one starting
     * with "банк /" such as "банк / вклады", yields the generic BANK key. "банки", or
     * "банк/вклады" without the space, returns null.
     */
    private fun categoryLogo(category: String): TrustedSourceLogoKey? = when {
        category == "банк" || category.startsWith("банк /") -> TrustedSourceLogoKey.BANK
        else -> null
    }
}
