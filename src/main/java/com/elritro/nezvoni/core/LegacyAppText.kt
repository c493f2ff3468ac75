/*
 * Holds fixed Russian strings for a card and a dialog that steer the user to remove the older
 * НеЗвони app and pick the new one. It has only constants and no logic.
 */
package com.elritro.nezvoni.core

/**
 * Тексты карточки и диалога про старое приложение «НеЗвони».
 */
object LegacyAppText {

    const val CARD_TITLE = "На телефоне осталось старое приложение НеЗвони"

    const val CARD_SUBTITLE = "Оно больше не нужно: правила в аккаунте"

    const val REMOVE_ACTION = "Удалить старое приложение"

    const val DIALOG_TITLE = "На телефоне есть старое приложение НеЗвони"

    /**
     * Says Android will next list two «НеЗвони» entries and that the new one lacks the
     * «Используется по умолчанию» label. It also says rules return after sign-in but the old call
     * log does not.
     */
    const val DIALOG_MESSAGE =
        "В следующем окне Android покажет два «НеЗвони». Новое — то, что без подписи " +
            "«Используется по умолчанию».\n\n" +
            "Проще сначала удалить старое приложение — тогда в списке останется одно. " +
            "Правила хранятся в аккаунте и вернутся после входа, журнал звонков старого " +
            "приложения не переносится."

    const val CONFIRM_HINT =
        "Android спросит «Удалить приложение?» — нажмите OK"

    // Подсказка, которую видят на системном экране настроек приложения.
    const val SETTINGS_HINT =
        "Нажмите «Удалить» — это старое приложение НеЗвони — и вернитесь сюда"

    const val CHOOSE_ACTION = "Выбрать в списке"

    /**
     * Same text as REMOVE_ACTION.
     */
    const val CARD_ACTION = "Удалить старое приложение"

    /**
     * Tells the user to remove the old app manually in settings.
     */
    const val OPEN_FAILED =
        "Не удалось открыть удаление — удалите старое приложение НеЗвони в настройках"

    const val PROTECTION_OFF_SUBTITLE =
        "На телефоне есть старое приложение НеЗвони — включите защиту в этом"
}
