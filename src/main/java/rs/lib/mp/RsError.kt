package rs.lib.mp

/**
 * What a task ends with when it fails: an id that tells kinds of error apart, a message for the
 * user and optional details.
 */
open class RsError(val id: String, val message: String?, val details: String? = null) {
    var tag: String? = null
        private set

    /**
     * Without a message, the throwable's text fills both message and details.
     */
    constructor(e: Throwable, message: String?) : this("error", message ?: e.toString(), e.toString())

    /**
     * details stays null.
     */
    constructor(message: String) : this("error", message)

    fun setTag(tag: String?) {
        this.tag = tag
    }

    override fun toString(): String = "RsError(id=$id, message=$message, details=$details, tag=$tag)"
}
