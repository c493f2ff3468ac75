/*
 * Supplies package names and Russian menu and dialog texts for sending the user to the phone's own
 * blocklist, where the dialog explains the app cannot add a number itself. Honor and Huawei
 * devices get wording naming those brands; every other manufacturer gets generic text.
 */
package com.elritro.nezvoni.core

object SystemBlocklistManualTargets {
    val packageNames: List<String> = listOf(
        "com.hihonor.harassmentinterception",
        "com.huawei.harassmentinterception",
        "com.hihonor.systemmanager",
        "com.huawei.systemmanager",
    )

    fun menuTitle(manufacturer: String): String =
        if (isHonorOrHuawei(manufacturer)) {
            "Открыть список Honor/Huawei"
        } else {
            "Открыть системный список блокировки"
        }

    fun dialogMessage(manufacturer: String): String {
        return if (isHonorOrHuawei(manufacturer)) {
            "Если контакт остался в черном списке Honor/Huawei, откройте системный список, выберите номер и нажмите «Добавить в белый список». Напрямую добавить туда номер обычное приложение не может."
        } else {
            "Если контакт остался в системном черном списке телефона, откройте системный список, выберите номер и добавьте его в белый список. Напрямую добавить туда номер обычное приложение не может."
        }
    }

    private fun isHonorOrHuawei(manufacturer: String): Boolean {
        // Trimming and lower-casing let "HUAWEI " match, but names with extra words such as
        // "Huawei Inc" do not.
        val normalized = manufacturer.trim().lowercase()
        return normalized == "honor" || normalized == "huawei"
    }
}
