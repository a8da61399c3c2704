// Stand-in for the name-lookup server (it can't be reached here): a small HTTP server on loopback
// answering GET /api/users?phone=N with {"mostSuggestedName": …}, the name suggested most often for N
// in a data file of suggestions (a "phone,name" line each, suggestions.csv beside this file); an
// unknown number gets 404. Start it with the README's command.
package nameserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class NameServer(suggestions: File, port: Int = 0) {
    private val names: Map<String, String> = suggestions.readLines()
        .filter { it.contains(',') }
        .groupBy({ it.substringBefore(',').trim() }, { it.substringAfter(',').trim() })
        .mapValues { (_, said) -> said.groupingBy { it }.eachCount().maxBy { it.value }.key }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The address to give the app as its name server. */
    val address: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/api/users") { exchange ->
            val phone = exchange.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("phone=") }?.substringAfter('=')
            val name = names[phone]
            val body = (if (name == null) "{}" else
                "{\"mostSuggestedName\":\"${name.replace("\\", "\\\\").replace("\"", "\\\"")}\"}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (name == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = NameServer(File(args.getOrElse(1) { "stubs/nameserver/suggestions.csv" }), args.getOrElse(0) { "8080" }.toInt())
    println("name server at ${server.address}")
}
