/*
 * Builds absolute document URLs by appending fixed paths to one site base URL. Each getter
 * rebuilds its string on every access.
 */
package com.elritro.nezvoni.account

class SiteDocumentLinks(siteBaseUrl: String) {
    /**
     * Strips surrounding whitespace and every trailing slash, since each path starts with one. A
     * base ending in "//" loses both slashes, and a base of only slashes becomes empty, leaving
     * bare paths.
     */
    private val baseUrl = siteBaseUrl.trim().trimEnd('/')

    val consent: String get() = "$baseUrl$CONSENT_PATH"
    val privacyPolicy: String get() = "$baseUrl$PRIVACY_POLICY_PATH"
    val userAgreement: String get() = "$baseUrl$USER_AGREEMENT_PATH"
    val accountDeletion: String get() = "$baseUrl$ACCOUNT_DELETION_PATH"
    val offer: String get() = "$baseUrl$OFFER_PATH"
    val refund: String get() = "$baseUrl$REFUND_PATH"

    companion object {
        const val CONSENT_PATH = "/soglasie"
        const val PRIVACY_POLICY_PATH = "/politika"
        const val USER_AGREEMENT_PATH = "/soglashenie"
        const val ACCOUNT_DELETION_PATH = "/udalenie-akkaunta"
        const val OFFER_PATH = "/oferta"
        const val REFUND_PATH = "/vozvrat"
    }
}
