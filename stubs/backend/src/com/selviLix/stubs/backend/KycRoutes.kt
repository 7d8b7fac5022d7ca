/*
 * Registers the submit, update and read handlers on the KYC host, each run inside ChargerRoutes'
 * session check. Submit and update share saveKyc, which parses the body with multipart, checks the
 * fields, the charger's owner and whether a record already exists, then keeps the files in
 * Store.kycFiles, their names in Store.kyc, and copies the status to the charger's kycStatus.
 * multipart cuts the raw body at the boundary with the byte search indexOf.
 */
package com.selviLix.stubs.backend

import com.google.gson.JsonArray

/**
 * Stand-in back end: the KYC service, `https://kyc.charging.example/` (BoltKycServiceV3): the owner
 * of a charger (the product) submits its KYC as a multipart form (productId, type and the files under
 * `product`, `support`, `misc`), updates it, and reads it back. The files are kept with the record;
 * nobody reviews them, so a record stays SUBMITTED (or UPDATED).
 */
fun installKycRoutes(backEnd: BackEnd) {
    val store = backEnd.store
    val routes = ChargerRoutes(store)
    backEnd.service("kyc.charging.example").apply {
        post("product/submit") { routes.session(it) { user, request -> saveKyc(store, user, request, update = false) } }
        post("product/update") { routes.session(it) { user, request -> saveKyc(store, user, request, update = true) } }
        get("product/{productId}") { request ->
            routes.session(request) { _, _ ->
                val kyc = store.kyc[request.params["productId"]] ?: return@session reply(404, "Product KYC does not exist")
                reply(200, "Product KYC", "data" to kyc)
            }
        }
    }
}

private val FILE_PARTS = listOf("product", "support", "misc")

private fun saveKyc(store: Store, user: Store.User, request: Request, update: Boolean): Reply {
    val parts = multipart(request) ?: return reply(400, "A multipart form is required")
    val productId = parts.find { it.name == "productId" }?.text ?: return reply(400, "productId is required")
    val type = parts.find { it.name == "type" }?.text ?: return reply(400, "type is required")
    val charger = store.charger(productId) ?: return reply(404, "charger not found")
    if (charger.get("ownerId").asString != user.id) return reply(403, "Only the owner can send this charger's KYC")
    if (update && productId !in store.kyc) return reply(404, "Product KYC does not exist")
    if (!update && productId in store.kyc) return reply(409, "KYC of $productId was already submitted")
    val files = FILE_PARTS.associateWith { part ->
        parts.filter { it.name == part && it.fileName != null }.associate { it.fileName!! to it.bytes }
    }
    if (files.values.all { it.isEmpty() }) return reply(400, "No files")
    store.kycFiles[productId] = files
    val record = json("productId" to productId, "type" to type, "status" to if (update) "UPDATED" else "SUBMITTED")
    files.forEach { (part, named) -> record.add(part, JsonArray().apply { named.keys.forEach(::add) }) }
    store.kyc[productId] = record
    charger.getAsJsonObject("charger").addProperty("kycStatus", record.get("status").asString)
    return reply(200, if (update) "KYC updated" else "KYC submitted", "data" to record)
}

private class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text get() = String(bytes)
}

/** The parts of a multipart/form-data body; null when the body is not one. */
private fun multipart(request: Request): List<Part>? {
    val boundary = request.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        ?.takeIf { it.isNotEmpty() } ?: return null
    val raw = request.raw
    val delimiter = "--$boundary".toByteArray()
    val parts = ArrayList<Part>()
    var start = indexOf(raw, delimiter, 0).takeIf { it >= 0 } ?: return null
    while (true) {
        start += delimiter.size
        if (raw.size >= start + 2 && raw[start] == '-'.code.toByte() && raw[start + 1] == '-'.code.toByte()) break
        val end = indexOf(raw, delimiter, start).takeIf { it >= 0 } ?: break
        val section = raw.copyOfRange(start + 2, end - 2) // drop the CRLF after the delimiter and before the next
        val headerEnd = indexOf(section, "\r\n\r\n".toByteArray(), 0)
        if (headerEnd >= 0) {
            val headers = String(section, 0, headerEnd)
            val disposition = headers.lines().find { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            if (name != null) parts.add(Part(name, fileName, section.copyOfRange(headerEnd + 4, section.size)))
        }
        start = end
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}
