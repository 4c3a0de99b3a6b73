package screen

/**
 * The window's insets, in pixels, as the host last gave them.
 */
object ScreenInsets {
    /**
     * Volatile, so a value set on one thread is read fresh on another.
     */
    @Volatile
    private var topInset = 0

    fun getTopInset(): Int = topInset

    fun setTopInset(value: Int) {
        topInset = value
    }
}
