/*
 * Talks to the panel's mobile JSON API and keeps one process-wide session in shared fields: the
 * cookie store, the CSRF token, the last account state and the bootstrap options. Nearly every
 * call passes through request, which attaches stored cookies, sends the CSRF token on non-GET
 * methods, records response cookies, reads a capped body and parses it as JSON. POSTs and uploads
 * run bootstrap first while no token is held, because bootstrap's response is where the token is
 * picked up. initialize should run before login, because until it does there is no SavedLogin and
 * remembered sessions are neither restored nor written.
 */
package com.teltania.surveyors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object SurveyorApi {
    // The panel.origin setting points the app at another panel, such as the local test one.
    private val PANEL_ORIGIN: String = System.getProperty("panel.origin") ?: "https://panel.norvale.example"
    private val LOCAL_TEST = PANEL_ORIGIN == "http://127.0.0.1:8000"
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    private var savedLogin: SavedLogin? = null
    private var csrf = ""
    @Volatile var state: JSONObject? = null
    var options = JSONObject()

    @Synchronized fun initialize(context: Context) {
        // After the first call savedLogin is set, so later calls return at once, even when nothing
        // was restored.
        if (savedLogin != null) return
        savedLogin = SavedLogin(context)
        val saved = savedLogin?.load() ?: return
        // A snapshot saved for a different origin is discarded rather than replayed against this
        // panel.
        if (saved.optString("origin") != PANEL_ORIGIN) {
            savedLogin?.clear()
            return
        }
        val cookieList = saved.optJSONArray("cookies") ?: return
        val host = URI(PANEL_ORIGIN).host
        for (index in 0 until cookieList.length()) {
            val item = cookieList.getJSONObject(index)
            val domain = item.optString("domain")
            // Only cookies with no domain, or whose domain without a leading dot equals the panel
            // host, are restored; expired ones are skipped next.
            if (domain.isNotBlank() && domain.trimStart('.') != host) continue
            val expiry = item.optLong("expiry")
            if (expiry <= System.currentTimeMillis()) continue
            val cookie = HttpCookie(item.getString("name"), item.getString("value")).apply {
                // Version 0 sends the plain name=value that the panel set, not RFC 2965's quoted form.
                version = 0
                if (domain.isNotBlank()) this.domain = domain
                path = item.optString("path", "/")
                secure = item.optBoolean("secure")
                isHttpOnly = item.optBoolean("http_only")
                // The stored expiry is absolute milliseconds and becomes a remaining lifetime in
                // seconds, floored at 1; an expiry 90,500 ms ahead gives maxAge 90.
                maxAge = ((expiry - System.currentTimeMillis()) / 1000).coerceAtLeast(1)
            }
            cookies.cookieStore.add(URI(PANEL_ORIGIN), cookie)
        }
    }
    fun clearSavedLogin() {
        savedLogin?.clear()
    }
    /**
     * True only after initialize has created the SavedLogin and it reports itself active.
     */
    fun hasSavedLogin() = savedLogin?.active() == true

    @Synchronized fun login(email: String, password: String, remember: Boolean): JSONObject {
        // Starts from a clean session so that cookies, token, state or a saved login from an
        // earlier account cannot carry over; bootstrap then fetches a fresh token.
        forget()
        bootstrap()
        val result = accept(post("/login", JSONObject().put("email", email).put("password", password).put("remember", remember)))
        // The session is saved only when remember is set and the login POST succeeded, since post
        // and accept throw otherwise.
        if (remember) { savedLogin?.start(); persistCookies() }
        return result
    }

    private fun persistCookies() {
        val saved = JSONArray()
        val now = System.currentTimeMillis()
        val allowedDomain = URI(PANEL_ORIGIN).host
        cookies.cookieStore.cookies.filter { cookie ->
            !cookie.hasExpired() &&
                (cookie.domain.isNullOrBlank() || cookie.domain.trimStart('.') == allowedDomain)
        }.forEach { cookie ->
            val maxAge = if (cookie.maxAge < 0) 30L * 24 * 60 * 60 else cookie.maxAge.coerceAtMost(30L * 24 * 60 * 60)
            saved.put(JSONObject()
                .put("name", cookie.name)
                .put("value", cookie.value)
                .put("domain", cookie.domain ?: "")
                .put("path", cookie.path ?: "/")
                .put("secure", cookie.secure)
                .put("http_only", cookie.isHttpOnly)
                .put("expiry", now + maxAge * 1000))
        }
        // The origin is saved with the cookies so initialize can reject the snapshot if the panel
        // origin changes.
        savedLogin?.save(JSONObject()
            .put("origin", PANEL_ORIGIN)
            .put("cookies", saved))
    }

    fun notifications(): JSONObject = request("GET", "/notifications")

    @Synchronized fun bootstrap(): JSONObject {
        return request("GET", "/bootstrap").also {
            // Replaces options on every bootstrap; a response without an options object resets it
            // to empty.
            options = it.optJSONObject("options") ?: JSONObject()
        }
    }
    fun attemptResult(id: String): JSONObject = request("GET", "/attempts/$id/result")
    fun fetchState(): JSONObject =
        request("GET", "/state").getJSONObject("data").also { state = it }
    @Synchronized fun post(path: String, data: JSONObject = JSONObject()): JSONObject {
        // An empty token means none has been seen since start or the last forget, so bootstrap
        // fetches one first.
        if (csrf.isEmpty()) bootstrap()
        return request("POST", path, data.toString().toByteArray(Charsets.UTF_8), "application/json")
    }

    fun upload(kind: String, bytes: ByteArray, mime: String): JSONObject {
        if (csrf.isEmpty()) bootstrap()
        val boundary = "Surveyor-${UUID.randomUUID()}"
        val field = if (kind == "identity") "identity_photo" else "profile_photo"
        // JPEG gets .jpg, an empty MIME type leaves the bare name photo., and every other type is
        // labelled .png.
        val extension = when (mime) { "image/jpeg" -> "jpg"; "" -> ""; else -> "png" }
        // Builds a single-part multipart body by hand: boundary line, part headers, blank line,
        // raw bytes, then the closing boundary with its trailing dashes.
        val body = ("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"photo.$extension\"\r\nContent-Type: $mime\r\n\r\n")
            .toByteArray(Charsets.UTF_8) + bytes + ("\r\n--$boundary--\r\n").toByteArray(Charsets.UTF_8)
        return request("POST", "/photo/$kind", body, "multipart/form-data; boundary=$boundary")
    }

    fun accept(result: JSONObject): JSONObject =
        result.getJSONObject("data").also { state = it }

    @Synchronized fun logout(data: JSONObject) {
        // forget runs in finally, so the local session is wiped even if the logout POST throws.
        try { post("/logout", data) } finally { forget() }
    }
    @Synchronized fun forget() {
        cookies.cookieStore.removeAll()
        csrf = ""
        state = null
        savedLogin?.clear()
    }

    fun profileImage(address: String): Bitmap? {
        require(UrlPolicy(PANEL_ORIGIN, LOCAL_TEST).isPanelUrl(address))
        val connection = URL(address).openConnection() as HttpURLConnection
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) NorvaleFieldPro/1.1.0")
            if (connection.responseCode != 200) return null
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val copy = ByteArray(8_192)
                // Reads 8 KiB chunks until EOF or until more than 4 MiB is held; the last chunk
                // can pass the limit and the require below then rejects the image, while exactly
                // 4,194,304 bytes is accepted.
                while (output.size() <= 4_194_304) {
                    val read = input.read(copy)
                    if (read < 0) break
                    output.write(copy, 0, read)
                }
                require(output.size() <= 4_194_304)
                output.toByteArray()
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Double the sample size until the longer side fits within 512 pixels.
            val options = BitmapFactory.Options()
            // inSampleSize starts at 0, which coerceAtLeast treats as 1. For 2000×1500: 2000 > 512
            // gives 2, 1000 > 512 gives 4, 500 stops. If bounds decoding fails the sizes are -1
            // and the loop never runs.
            while (max(bounds.outWidth, bounds.outHeight) / options.inSampleSize.coerceAtLeast(1) > 512) {
                options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } finally { connection.disconnect() }
    }

    @Synchronized private fun request(method: String, path: String, body: ByteArray? = null, contentType: String = "application/json"): JSONObject {
        // Paths must be absolute and free of .. before being appended to the origin and the
        // /mobile/v1 prefix.
        require(path.startsWith("/") && !path.contains(".."))
        val address = "$PANEL_ORIGIN/mobile/v1$path"
        require(UrlPolicy(PANEL_ORIGIN, LOCAL_TEST).isPanelUrl(address))
        val page = URI(address)
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) NorvaleSurveyors/1.1.0")
            // CookieManager.get maps header names to value lists, which are joined with semicolons
            // into one header each.
            cookies.get(page, emptyMap()).forEach { (name, values) -> connection.setRequestProperty(name, values.joinToString("; ")) }
            if (method != "GET") {
                connection.setRequestProperty("X-CSRF-TOKEN", csrf)
                connection.setRequestProperty("Content-Type", contentType)
                connection.doOutput = true
                connection.outputStream.use { it.write(body ?: ByteArray(0)) }
            }
            val status = connection.responseCode
            // headerFields holds the status line under a null key, which is dropped before the map
            // goes to the cookie store.
            val responseHeaders = connection.headerFields.filterKeys { it != null }.mapKeys { it.key!! }
            cookies.put(page, responseHeaders)
            // While a saved login is active, every response refreshes the stored snapshot so
            // rotated cookies survive a restart.
            if (savedLogin?.active() == true) persistCookies()
            // errorStream can be null, in which case the body reads as empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val copy = ByteArray(8_192)
                while (output.size() <= 2_097_152) {
                    val read = input.read(copy)
                    if (read < 0) break
                    output.write(copy, 0, read)
                }
                require(output.size() <= 2_097_152) { "The server response is too large. Please contact the field team." }
                output.toString("UTF-8")
            }.orEmpty()
            // && binds tighter than ||, so any 401 clears the session but a 403 does so only for
            // /state.
            if (status == 401 || status == 403 && path == "/state") forget()
            val json = runCatching { JSONObject(responseText) }.getOrNull()
            if (status !in 200..299 || json == null) {
                // A 404, or a 2xx whose body is not JSON, gets the server-update message; other
                // non-2xx statuses use AppErrorMessages.http even when the body is valid JSON.
                if (status == 404 || json == null && status in 200..299) {
                    throw ApiFailure(
                        status,
                        "The server needs the mobile app update before you can sign in. Please install the server update and try again.",
                    )
                } else {
                    throw ApiFailure(status, AppErrorMessages.http(status))
                }
            }
            // The token changes only when a response carries a non-blank csrf_token; otherwise the
            // current one is kept.
            csrf = json.optString("csrf_token").ifBlank { null } ?: csrf
            return json
        } finally { connection.disconnect() }
    }
}
