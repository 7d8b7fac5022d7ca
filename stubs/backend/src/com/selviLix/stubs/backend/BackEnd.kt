package com.selviLix.stubs.backend

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Stand-in back end (not the real service): a small HTTP server on 127.0.0.1 that answers the
 * program's REST calls from an in-memory [Store]. With the system property `bolt.server.url` set to
 * [url], every base URL `https://HOST/PATH/` becomes `url/HOST/PATH/`, so the first path segment
 * names the service (its default host) and the rest is matched against that service's routes.
 * A path the client sends with a leading "/" (e.g. RevosBoltServiceV3's `/restricted/key`) drops
 * the host segment: register it under its own first segment, e.g. `service("restricted")`.
 *
 * Routes live in one file per service or area, each an `installXxxRoutes(backEnd)` called from
 * the init block below; add a line there for a new file.
 */
class BackEnd(val store: Store = Store.seeded()) {

    private val services = HashMap<String, Service>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        installAuthRoutes(this)
        installMiscRoutes(this)
        installApi002Routes(this)
        installWorkerRoutes(this)
        installBookingRoutes(this)
        installWalletRoutes(this)
        installChargerRoutes(this)
        installAccountRoutes(this)
        installKycRoutes(this)
    }

    /** The routes of one service, keyed by the host of its default base URL. */
    fun service(host: String): Service = services.getOrPut(host) { Service() }

    /** Root to put in `bolt.server.url`, e.g. http://127.0.0.1:40123 */
    val url: String
        get() = "http://127.0.0.1:" + (server ?: error("not started")).address.port

    /** Starts on a free port of this machine. */
    fun start(): BackEnd {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        executor = Executors.newCachedThreadPool { Thread(it, "stub-backend").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val request = Request(exchange.requestMethod, segments.drop(1), query, exchange.requestHeaders,
            exchange.requestBody.readBytes())
        val reply = try {
            synchronized(store) {
                services[segments.firstOrNull()]?.handle(request)
                    ?: failure(404, "No route ${request.method} ${exchange.requestURI.rawPath}")
            }
        } catch (e: RuntimeException) {
            failure(500, e.toString())
        }
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Routes of one service: METHOD plus a pattern such as `user/{id}/book` under the host. */
    class Service {
        private class Route(val method: String, val pattern: List<String>, val handler: (Request) -> Reply)

        private val routes = ArrayList<Route>()

        fun get(pattern: String, handler: (Request) -> Reply) = add("GET", pattern, handler)
        fun post(pattern: String, handler: (Request) -> Reply) = add("POST", pattern, handler)
        fun delete(pattern: String, handler: (Request) -> Reply) = add("DELETE", pattern, handler)

        private fun add(method: String, pattern: String, handler: (Request) -> Reply) {
            routes.add(Route(method, pattern.split('/'), handler))
        }

        internal fun handle(request: Request): Reply? {
            for (route in routes) {
                if (route.method != request.method || route.pattern.size != request.path.size) continue
                val params = HashMap<String, String>()
                val matches = route.pattern.indices.all { i ->
                    val part = route.pattern[i]
                    if (part.startsWith("{")) { params[part.trim('{', '}')] = request.path[i]; true }
                    else part == request.path[i]
                }
                if (matches) {
                    request.params = params
                    return route.handler(request)
                }
            }
            return null
        }
    }

    companion object {
        private var shared: BackEnd? = null

        /**
         * One server for the whole test run, started on first use, with `bolt.server.url` set to it
         * (the SDK's object managers build their services once, so the address must not change).
         * Its store is reloaded from the seed on every call.
         */
        @Synchronized
        fun shared(): BackEnd {
            val backEnd = shared ?: BackEnd().start().also { shared = it }
            backEnd.store.reset()
            System.setProperty("bolt.server.url", backEnd.url)
            return backEnd
        }
    }
}

/** A JSON object from pairs; values go through Gson (null values are written as JSON null). */
fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (key, value) -> add(key, Store.gson.toJsonTree(value)) }
}
