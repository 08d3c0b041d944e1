/*
 * Stand-in for Inman, the server that the app signs in to, with only the two addresses that the
 * app uses: the dashboard's sign-in page, which issues a one-time code and redirects back to the
 * app, and the claim that trades that code for an upload token. It listens on loopback only, over
 * TLS with the key that javax.net.ssl.keyStore names (stubs/inman.p12, password secret; README).
 */
package inman

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import org.json.JSONObject

class InmanServer(port: Int = 0) {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        .apply { httpsConfigurator = HttpsConfigurator(SSLContext.getDefault()) }

    // The state that each issued code was given for; a claim removes its code.
    private val codes = ConcurrentHashMap<String, String>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/connect-session-manager.html") { exchange ->
            val state = exchange.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("state=") }?.let { URLDecoder.decode(it.substring(6), "UTF-8") }.orEmpty()
            val code = random()
            codes[code] = state
            exchange.responseHeaders.add("Location", "inman://connect?code=$code&state=$state")
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.createContext("/api/tokens/device-claim") { exchange ->
            val claim = try {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            } catch (e: Exception) {
                JSONObject()
            }
            // A code is spent by its first claim, whether or not the state matches.
            if (codes.remove(claim.optString("code")) != claim.optString("state")) {
                exchange.reply(400, JSONObject().put("detail", "This sign-in code is unknown or already used."))
            } else {
                exchange.reply(200, JSONObject().put("token", "inm_" + random()))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun HttpExchange.reply(status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun random() = ByteArray(18).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}

fun main(args: Array<String>) {
    val server = InmanServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Inman stand-in on https://127.0.0.1:${server.port}")
}
