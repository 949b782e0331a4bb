// Stand-in for the panel's mobile API (/mobile/v1), which no machine here reaches: a small server
// on the JDK's com.sun.net.httpserver at 127.0.0.1:8000, started in-process by the tests and the
// start, with its surveyors in panel.json beside it. Only the calls that the app makes.
package standin.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.ZoneOffset.UTC
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** The panel: cookie sessions with a CSRF token each, the surveyors' data, photos and push tokens. */
object StandInPanel {
    const val ORIGIN = "http://127.0.0.1:8000"
    private const val COOKIE = "panel_session"

    private class Session(val csrf: String, val email: String?)

    private val data = JSONObject(
        StandInPanel::class.java.getResourceAsStream("/panel.json")!!.use { String(it.readBytes()) }
    )
    private val sessions = ConcurrentHashMap<String, Session>()
    private val photos = ConcurrentHashMap<String, ByteArray>()
    /** The push token registered by each surveyor, by email. */
    val pushTokens = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    @Synchronized fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8000), 0).apply {
            createContext("/mobile/v1/") { exchange -> answer(exchange) { api(exchange) } }
            createContext("/media/") { exchange -> answer(exchange) { media(exchange) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange, handle: () -> Unit) {
        try { handle() } finally { exchange.close() }
    }

    private fun api(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/mobile/v1")
        val post = exchange.requestMethod == "POST"
        val body = exchange.requestBody.readBytes()
        // As RFC 6265 has it, quotes around a cookie's value are part of the value.
        val id = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
        val session = id?.let { sessions[it] }
        if (path == "/bootstrap" && !post) {
            // An existing session keeps its sign-in; otherwise a new one starts.
            val current = session ?: open(exchange, null, null)
            return reply(exchange, 200, JSONObject().put("csrf_token", current.csrf).put("options", data.getJSONObject("options")))
        }
        if (post && (session == null || exchange.requestHeaders.getFirst("X-CSRF-TOKEN") != session.csrf)) {
            return reply(exchange, 419, message("CSRF token mismatch."))
        }
        if (path == "/login" && post) return login(exchange, id!!, JSONObject(String(body)))
        val surveyor = session?.email?.let(::surveyor) ?: return reply(exchange, 401, message("Unauthenticated."))
        val state = surveyor.getJSONObject("state")
        val attempt = Regex("/attempts/([^/]+)/result").matchEntire(path)?.groupValues?.get(1)
        val photo = Regex("/photo/(profile|identity)").matchEntire(path)?.groupValues?.get(1)
        when {
            path == "/state" && !post -> reply(exchange, 200, JSONObject().put("data", state))
            path == "/logout" && post -> {
                sessions.remove(id!!)
                reply(exchange, 200, JSONObject())
            }
            path == "/notifications" && !post ->
                reply(exchange, 200, JSONObject().put("data", surveyor.getJSONArray("notifications")))
            attempt != null && !post -> surveyor.getJSONObject("attempts").optJSONObject(attempt)
                ?.let { reply(exchange, 200, JSONObject().put("data", it)) }
                ?: reply(exchange, 404, message("No such attempt."))
            photo != null && post -> {
                val image = part(body, exchange.requestHeaders.getFirst("Content-Type").orEmpty(), "${photo}_photo")
                    ?: return reply(exchange, 422, message("The photo is required."))
                val name = UUID.randomUUID().toString()
                photos[name] = image
                state.getJSONObject("profile").put("has_${photo}_photo", true).put("${photo}_photo_url", "$ORIGIN/media/$name")
                reply(exchange, 200, JSONObject().put("data", state))
            }
            path == "/push-token" && post -> {
                pushTokens[surveyor.getString("email")] = JSONObject(String(body)).getString("token")
                reply(exchange, 200, JSONObject())
            }
            else -> reply(exchange, 404, message("Not found."))
        }
    }

    private fun login(exchange: HttpExchange, id: String, form: JSONObject) {
        val email = form.optString("email")
        val password = form.optString("password")
        if (email.isBlank() || password.isBlank()) return reply(exchange, 422, message("The given data was invalid."))
        surveyor(email)?.takeIf { it.getString("password") == password }
            ?: return reply(exchange, 401, message("These credentials do not match our records."))
        // A sign-in replaces the session, as the panel does against fixation.
        sessions.remove(id)
        val session = open(exchange, email, if (form.optBoolean("remember")) 30L * 24 * 60 * 60 else null)
        reply(exchange, 200, JSONObject().put("data", surveyor(email)!!.getJSONObject("state")).put("csrf_token", session.csrf))
    }

    private fun open(exchange: HttpExchange, email: String?, maxAge: Long?): Session {
        val id = UUID.randomUUID().toString()
        val session = Session(UUID.randomUUID().toString(), email)
        sessions[id] = session
        // A lasting cookie carries Expires beside Max-Age, as browsers that predate Max-Age need.
        val lasting = maxAge?.let { "; Expires=${RFC_1123_DATE_TIME.format(ZonedDateTime.now(UTC).plusSeconds(it))}; Max-Age=$it" }
        exchange.responseHeaders.add("Set-Cookie", "$COOKIE=$id; Path=/; HttpOnly" + (lasting ?: ""))
        return session
    }

    private fun surveyor(email: String): JSONObject? {
        val all: JSONArray = data.getJSONArray("surveyors")
        return (0 until all.length()).map(all::getJSONObject).firstOrNull { it.getString("email") == email }
    }

    /** The bytes of one multipart/form-data field, or null when the body lacks it. */
    private fun part(body: ByteArray, contentType: String, field: String): ByteArray? {
        val boundary = contentType.substringAfter("boundary=", "").ifEmpty { return null }
        // ISO-8859-1 keeps one character per byte, so text offsets are byte offsets.
        val text = String(body, Charsets.ISO_8859_1)
        val header = text.indexOf("name=\"$field\"").takeIf { it >= 0 } ?: return null
        val start = text.indexOf("\r\n\r\n", header) + 4
        val end = text.indexOf("\r\n--$boundary", start).takeIf { it >= start } ?: return null
        return body.copyOfRange(start, end)
    }

    private fun media(exchange: HttpExchange) {
        val image = photos[exchange.requestURI.path.removePrefix("/media/")]
            ?: return reply(exchange, 404, message("Not found."))
        exchange.sendResponseHeaders(200, image.size.toLong())
        exchange.responseBody.write(image)
    }

    private fun message(text: String) = JSONObject().put("message", text)

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
