package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object JsonParser {
    /**
     * Parses a JSON object; malformed text or another JSON value throws.
     */
    fun parseObject(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject
}
