package xyz.ralbedex.wangji

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client side of the encrypted relay. When no session exists, an ECDH(P-256)
 * handshake against the endpoint derives session keys; requests are then wrapped
 * and replies unwrapped with AES-256-GCM.
 *
 * Everything here is best-effort: any failure returns an [errorReply] whose
 * body carries a short Chinese explanation. We never throw out of a network call.
 */
object Secure {

    // === Config ===
    val endpoint: String
        get() = "https://relay-host.example/api/wj"
    /**
     * Pinned server key, base64 X.509 SubjectPublicKeyInfo. It feeds the ECDH step and is compared
     * as a string against the key the server echoes in the hello reply.
     */
    private const val SERVER_PUB =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEVHqkEJmvjjmKdTkO6YgiH/VsVM/piI1ui86/VGkdGlgVpWBcdlI+LVRvZoCem0/WHj6rccngKC+QbiD8fbie8Q=="
    /**
     * Both info strings must match the server byte for byte, or each side derives different keys
     * and every box fails its tag check.
     */
    private const val INFO_C2S = "wangji/v1/client-to-server"
    private const val INFO_S2C = "wangji/v1/server-to-client"
    /**
     * 16 bytes is a 128-bit GCM tag. GCMParameterSpec takes the size in bits, hence TAG_LEN * 8.
     */
    private const val TAG_LEN = 16

    /**
     * The read timeout applies to each read, so a stream stays open while frames arrive at least
     * every 60 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }
    private val rng = SecureRandom()

    // === Session state ===
    @Volatile private var sid: String = ""
    private var keyC2S: ByteArray = ByteArray(0)
    private var keyS2C: ByteArray = ByteArray(0)
    private val lock = Any()

    /** Outcome of a call: HTTP-ish status plus the parsed `body` envelope. */
    data class Reply(val status: Int, val body: JsonObject)

    private fun errorReply(msg: String): Reply =
        Reply(0, buildJsonObject { put("error", msg) })

    // === base64 helpers ===
    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    // === HMAC / HKDF ===
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        return m.doFinal(data)
    }

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, len: Int): ByteArray {
        // Extract step: the salt is the HMAC key and the shared secret is the data.
        val prk = hmac(salt, ikm)
        var t = ByteArray(0)
        val out = ByteArrayOutputStream()
        val infoBytes = info.toByteArray(Charsets.UTF_8)
        var i = 1
        while (out.size() < len) {
            // T(i) = HMAC(PRK, T(i-1) || info || i). The counter is a single byte, so it is
            // distinct only for up to 255 blocks (8160 bytes).
            t = hmac(prk, t + infoBytes + byteArrayOf(i.toByte()))
            out.write(t)
            i += 1
        }
        // Trims the last 32-byte block. len 32 takes one block; len 40 would take two (64 bytes)
        // cut to 40.
        return out.toByteArray().copyOf(len)
    }

    // === Random ===
    private fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    // === Handshake ===
    private fun handshake(): Boolean {
        return try {
            val serverPubBytes = unb64(SERVER_PUB)
            val serverPub = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(serverPubBytes))

            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(ECGenParameterSpec("secp256r1"))
            val clientKp = kpg.generateKeyPair()

            val ka = KeyAgreement.getInstance("ECDH")
            ka.init(clientKp.private)
            ka.doPhase(serverPub, true)
            val shared = ka.generateSecret()

            val clientPub = clientKp.public.encoded
            // Salt binds both public keys: SHA-256(clientPub || serverPub).
            val salt = MessageDigest.getInstance("SHA-256").digest(clientPub + serverPubBytes)
            // Separate info strings give each direction its own key, so a box sealed by the client
            // never opens as a server reply.
            val kC2S = hkdf(shared, salt, INFO_C2S, 32)
            val kS2C = hkdf(shared, salt, INFO_S2C, 32)

            val pubB64 = b64(clientPub)
            val hello = buildJsonObject {
                put("v", 1)
                put("op", "hello")
                put("pub", pubB64)
                put("ts", System.currentTimeMillis())
                put("nonce", b64(random(16)))
            }
            val raw = postRaw(hello.toString())
            val parsed = json.parseToJsonElement(raw).jsonObject
            val newSid = parsed["sid"].asString()
            val box = parsed["box"]?.jsonObject ?: return false

            // The AAD ties the hello reply to this client's public key, using the first 64 base64
            // chars. A reply made for another handshake fails the tag check.
            val reply = open(kS2C, box, "wangji/v1/hello|${pubB64.take(64)}") ?: return false
            if (reply["serverPub"].asString() != SERVER_PUB) return false
            // The sid is accepted only after the box has authenticated.
            if (newSid.isBlank()) return false

            // The sid and both keys are published together, and only after every check passes. A
            // failed handshake leaves the previous state untouched.
            synchronized(lock) {
                sid = newSid
                keyC2S = kC2S
                keyS2C = kS2C
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun ensureSession(): Boolean {
        // Fast path without the lock; sid is @Volatile.
        if (sid.isNotBlank() && keyC2S.isNotEmpty()) return true
        return synchronized(lock) {
            // Rechecked under the lock so concurrent callers run only one handshake. synchronized
            // is reentrant, so the nested block in handshake does not deadlock.
            if (sid.isNotBlank() && keyC2S.isNotEmpty()) true else handshake()
        }
    }

    private fun resetSession() = synchronized(lock) {
        sid = ""; keyC2S = ByteArray(0); keyS2C = ByteArray(0)
    }

    // === Seal / open (AES-256-GCM) ===
    private fun seal(key: ByteArray, plain: String, aad: String): JsonObject {
        // A fresh random 12-byte IV for each seal, because GCM must not reuse an IV under one key.
        val iv = random(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LEN * 8, iv))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val combined = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // The JCE appends the tag to the ciphertext. A 100-byte plaintext yields 116 bytes: ct is
        // bytes 0..99 and the tag is the last 16.
        val ct = combined.copyOfRange(0, combined.size - TAG_LEN)
        val tag = combined.copyOfRange(combined.size - TAG_LEN, combined.size)
        return buildJsonObject {
            put("iv", b64(iv))
            put("ct", b64(ct))
            put("tag", b64(tag))
        }
    }

    private fun open(key: ByteArray, box: JsonObject, aad: String): JsonObject? {
        return try {
            val iv = unb64(box["iv"].asString())
            val ct = unb64(box["ct"].asString())
            val tag = unb64(box["tag"].asString())
            // Rejects other sizes before they reach the cipher.
            if (iv.size != 12 || tag.size != TAG_LEN) return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LEN * 8, iv))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            // Reassembles ct || tag in the layout the JCE expects.
            val plain = cipher.doFinal(ct + tag)
            json.parseToJsonElement(String(plain, Charsets.UTF_8)).jsonObject
        } catch (_: Throwable) {
            null
        }
    }

    // === Raw JSON POST ===
    private fun postRaw(body: String): String {
        val req = Request.Builder()
            .url(endpoint)
            .header("accept", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx status becomes an IOException, which call reports as a network error.
            if (!resp.isSuccessful) throw IOException("http ${resp.code}")
            return text
        }
    }

    // === Encrypted operation envelope ===
    private fun envelope(op: String, data: JsonObject, token: String): String {
        // The sid is read once so the envelope's sid and the AAD agree even if another thread
        // resets the session.
        val currentSid = sid
        val payload = buildJsonObject {
            put("op", op)
            put("data", data)
            put("token", token)
            put("ts", System.currentTimeMillis())
            put("nonce", b64(random(16)))
        }
        // The "|c2s" / "|s2c" suffix in the AAD binds each box to the session and direction.
        val box = seal(keyC2S, payload.toString(), "$currentSid|c2s")
        return buildJsonObject {
            put("v", 1)
            put("sid", currentSid)
            put("box", box)
        }.toString()
    }

    /**
     * Perform an encrypted RPC. On `session_expired`, resets the session and
     * retries once with a fresh handshake. Any further failure collapses to an
     * [errorReply] with a Chinese, user-facing message.
     */
    fun call(op: String, data: JsonObject = JsonObject(emptyMap()), token: String = ""): Reply {
        // At most two attempts. Only session_expired loops; every other path returns.
        repeat(2) {
            if (!ensureSession()) {
                return errorReply("没能连上服务器，看看是不是没网。")
            }
            try {
                val raw = postRaw(envelope(op, data, token))
                val parsed = json.parseToJsonElement(raw).jsonObject

                // A plain (unencrypted) error envelope, e.g. session_expired.
                val topError = parsed["error"].asString()
                // This error arrives unencrypted, outside any box.
                if (topError == "session_expired") {
                    resetSession()
                    // Retry once with a fresh session; final failure handled below.
                    return@repeat
                }

                val box = parsed["box"]?.jsonObject
                    ?: return errorReply("服务器回的东西看不懂。")
                val plain = open(keyS2C, box, "$sid|s2c")
                    ?: return errorReply("服务器回的东西解不开，再试一次。")

                // contentOrNull yields the text of both 200 and "200". Anything non-numeric
                // becomes 0, the same status errorReply uses.
                val status = plain["status"].asString().toIntOrNull() ?: 0
                val body = plain["body"]?.jsonObject ?: JsonObject(emptyMap())
                return Reply(status, body)
            } catch (_: IOException) {
                return errorReply("没连上服务器，看看是不是没网。")
            } catch (_: Throwable) {
                return errorReply("请求出错了，再试一次。")
            }
        }
        // Reached only when both attempts got session_expired.
        return errorReply("连接过期了，再试一次。")
    }

    /**
     * An encrypted **streaming** RPC. POSTs the envelope with an SSE accept, then
     * reads `data:` lines until the terminal `{done:true}` one. Each intermediate
     * body is handed to [onEvent] as it arrives. Returns a [Reply] with status 200
     * on completion, or an [errorReply] if the stream can't be opened or read. On
     * `session_expired` resets the session and retries once, like [call].
     *
     * Each frame is `data: <JSON>` where `<JSON>` is the outer envelope
     * `{ "box": { "iv","ct","tag" } }` carrying an encrypted `{status, body}` object —
     * the same outer shape `call` unboxes. We open `parsed["box"]` with [keyS2C] /
     * AAD `"$sid|s2c"` and hand the inner `body` to [onEvent]. Frames that can't be
     * opened are skipped. The terminal frame's inner body has `done` set to true and
     * is swallowed (not passed to [onEvent]).
     */
    fun callStream(
        op: String,
        data: JsonObject,
        token: String,
        onEvent: (JsonObject) -> Unit,
    ): Reply {
        repeat(2) {
            if (!ensureSession()) return errorReply("没能连上服务器，看看是不是没网。")
            val currentSid = sid
            val resp = try {
                val req = Request.Builder()
                    .url(endpoint)
                    .header("accept", "text/event-stream")
                    .post(envelope(op, data, token).toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(req).execute()
            } catch (_: IOException) { return errorReply("没连上。看看是不是没网。") }
              catch (_: Throwable) { return errorReply("她的话没听清，再说一次？") }
            try {
                resp.use {
                    // A return inside use still closes the response.
                    if (!resp.isSuccessful) return errorReply("她那边有点挤，等一会儿再试。")
                    val src = resp.body?.source() ?: return errorReply("回包是空的。")
                    while (true) {
                        val line = src.readUtf8Line() ?: break
                        // Skips blank, event: and comment lines of the SSE stream.
                        if (!line.startsWith("data:")) continue
                        val raw = line.removePrefix("data:").trim()
                        if (raw.isBlank()) continue
                        val root = json.parseToJsonElement(raw).jsonObject
                        if (root["error"].asString() == "session_expired") {
                            resetSession()
                            // use closes this response before the retry opens a new one.
                            return@repeat   // retry once with a fresh handshake
                        }
                        val box = root["box"]?.jsonObject ?: continue
                        // A frame that fails authentication is dropped without ending the stream.
                        val inner = open(keyS2C, box, "$currentSid|s2c") ?: continue
                        val body = inner["body"]?.jsonObject ?: continue
                        // Terminal frame: body carries done=true.
                        if (body["done"].asString() == "true") {
                            return Reply(200, JsonObject(emptyMap()))
                        }
                        onEvent(body)
                    }
                    // A stream that ends without a done frame still counts as success.
                    return Reply(200, JsonObject(emptyMap()))
                }
            } catch (_: IOException) { return errorReply("没连上。看看是不是没网。") }
              catch (_: Throwable) { return errorReply("她的话没听清，再说一次？") }
        }
        return errorReply("连接过期了，再试一次。")
    }

    // === Small JsonElement reader (never throws) ===
    private fun JsonElement?.asString(): String =
        (this as? JsonPrimitive)?.contentOrNull ?: ""
}
