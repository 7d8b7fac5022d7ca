package com.selviLix.android.api

/**
 * The one setting that points every base URL of the program at another server (such as the
 * stand-in back end in stubs/): the system property holds that server's root, e.g.
 * "http://127.0.0.1:8080". A service's URL then becomes that root followed by its default host and
 * path, so the server can tell the services apart. Unset, each service keeps its default URL.
 */
const val SERVER_URL_PROPERTY = "bolt.server.url"

fun baseUrlOf(defaultUrl: String): String {
    val server = System.getProperty(SERVER_URL_PROPERTY)?.trimEnd('/')
    if (server.isNullOrEmpty()) return defaultUrl
    val uri = java.net.URI(defaultUrl)
    return server + "/" + uri.host + uri.path
}
