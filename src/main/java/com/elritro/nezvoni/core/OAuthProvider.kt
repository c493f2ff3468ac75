package com.elritro.nezvoni.core

/**
 * Провайдеры OAuth, через которые возможен вход; сервис передаёт их ключами `id`.
 * Порядок констант задаёт порядок кнопок; показываемый список фильтруется по ответу
 * сервиса (см. [visible]).
 *
 * @property id стабильный ключ провайдера.
 * @property buttonLabel надпись кнопки входа.
 * @property serviceName короткое имя сервиса для показа пользователю.
 */
enum class OAuthProvider(val id: String, val buttonLabel: String, val serviceName: String) {
    VK("vk", "Войти через VK ID", "VK ID"),

    YANDEX("yandex", "Войти с Яндекс ID", "Яндекс ID"),

    MAILRU("mailru", "Войти через Mail.ru", "Mail.ru");

    companion object {
        /** Провайдер по ключу `id`; неизвестный или null → null. */
        fun of(id: String?): OAuthProvider? {
            // A blank id trims to "", which matches no provider, so it yields null like an unknown
            // id.
            val normalized = id?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.id == normalized }
        }

        /**
         * Провайдеры для показа — известные ∩ переданные сервисом, в порядке [OAuthProvider.entries].
         * Неудачный результат → пустой список.
         */
        fun visible(serverIds: Result<List<String>>): List<OAuthProvider> {
            // Unknown ids are dropped and duplicates collapse in the set. A failed Result reads as
            // empty, which hides every button.
            val offered = serverIds.getOrNull().orEmpty().mapNotNull(::of).toSet()
            // Filtering entries rather than the offered ids keeps the enum order, whatever order
            // the service sent.
            return entries.filter { it in offered }
        }
    }
}
