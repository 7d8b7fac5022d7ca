package com.selviLix.stubs.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers

/**
 * Stand-in back end: one request as the routes see it (path after the service's host, query,
 * headers, body) and the answer they give.
 */
class Request(
    val method: String,
    val path: List<String>,
    val query: Map<String, String>,
    val headers: Headers,
    val raw: ByteArray
) {
    /** Values of the pattern's `{name}` parts. */
    var params: Map<String, String> = emptyMap()

    fun header(name: String): String? = headers.getFirst(name)

    /** The session token from `Authorization`, with or without a "Bearer " prefix. */
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()

    /** The body as a JSON object (empty when there is none or it is not JSON). */
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrNull() ?: JsonObject()
    }

    /** A string field of the JSON body; null when absent, JSON null or blank. */
    fun field(name: String): String? =
        body.get(name)?.takeUnless { it.isJsonNull }?.asString?.takeUnless { it.isBlank() }
}

class Reply(val code: Int, val body: JsonElement)

/**
 * The services put the outcome in the body's `status` (the client checks it apart from the HTTP
 * code), so an answer is HTTP 200 with status, message and the given fields.
 */
fun reply(status: Int, message: String, vararg fields: Pair<String, Any?>): Reply =
    Reply(200, json("status" to status, "message" to message, *fields))

/** An HTTP error whose body is the `Failure` JSON the client parses from error bodies. */
fun failure(code: Int, message: String): Reply = Reply(code, json("status" to code, "message" to message))
