package rs.lib.mp.net

import rs.lib.mp.RsError

/**
 * A request answered with an HTTP status that is not a success.
 */
class HttpError(val code: Int, message: String?, details: String?) : RsError("httpError", message, details)
