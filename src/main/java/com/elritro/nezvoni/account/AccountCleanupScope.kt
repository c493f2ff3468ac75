/*
 * Three cleanup levels: sign-out, account deletion, and account plus phone data deletion.
 */
package com.elritro.nezvoni.account

enum class AccountCleanupScope {
    SIGN_OUT,
    ACCOUNT_DELETED,
    ACCOUNT_AND_PHONE_DATA_DELETED,
}
