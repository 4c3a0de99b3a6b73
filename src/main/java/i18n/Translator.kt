package i18n

/**
 * The app ships no translations yet, so every text stands as it is.
 */
object Translator {
    fun translate(text: String): String = text
}
