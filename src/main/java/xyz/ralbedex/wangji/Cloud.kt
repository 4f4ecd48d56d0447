/*
 * Wraps account and points requests to a cloud service. Each suspend function switches to the IO
 * dispatcher, sends an operation name, a JSON payload and the stored token through Secure.call,
 * and maps any non-200 status to Res.Err via errorOf. It then reads the body with the tolerant
 * str/num helpers, so a parse exception becomes Res.Err(0, ...). Login writes token, email and
 * points into private SharedPreferences, and me and redeem refresh the stored points and their
 * timestamp, which pointsFresh compares against. Except sendCode and login, the requests return
 * 401 locally when no token is stored.
 */
package xyz.ralbedex.wangji

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 账号与积分：验证码登录、查积分、充值码兑换、下单、流水，全部经 Secure 通道请求云端。
 *
 * 所有失败都返 Res.Err，由 UI 给大白话。
 */
object Cloud {

    const val BASE = "https://cloud.example"

    // ───────── 结果包装 ─────────
    sealed interface Res<out T> {
        data class Ok<T>(val value: T) : Res<T>
        /**
         * code is the HTTP status from Secure, 401 when no token is stored locally, 502 when an
         * order has no payment link, or 0 when the body could not be parsed.
         */
        data class Err(val code: Int, val msg: String) : Res<Nothing>
    }

    // ───────── 本地会话存储 ─────────
    private const val SP = "wangji_cloud"
    private fun sp(ctx: Context) = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
    /**
     * Points are stored as the Double's string form, and pointsAt holds the epoch milliseconds of
     * the last write.
     */
    private const val K_TOKEN = "token"; private const val K_EMAIL = "email"
    private const val K_POINTS = "points"; private const val K_POINTS_AT = "pointsAt"

    fun token(ctx: Context): String = sp(ctx).getString(K_TOKEN, "") ?: ""
    fun email(ctx: Context): String = sp(ctx).getString(K_EMAIL, "") ?: ""
    fun loggedIn(ctx: Context): Boolean = token(ctx).isNotBlank()
    /**
     * A missing or unparsable stored value reads as 0.0.
     */
    fun cachedPoints(ctx: Context): Double = sp(ctx).getString(K_POINTS, null)?.toDoubleOrNull() ?: 0.0

    /**
     * All four keys go through one editor and are written with apply, so pointsFresh is true right
     * after login.
     */
    internal fun saveSession(ctx: Context, token: String, email: String, points: Double) =
        sp(ctx).edit().putString(K_TOKEN, token).putString(K_EMAIL, email)
            .putString(K_POINTS, points.toString()).putLong(K_POINTS_AT, System.currentTimeMillis()).apply()
    fun savePoints(ctx: Context, points: Double) =
        sp(ctx).edit().putString(K_POINTS, points.toString()).putLong(K_POINTS_AT, System.currentTimeMillis()).apply()

    // ───────── 积分鲜度 ─────────
    //   • pointsFresh() —— 刚刷过一次积分，就不再打网络；
    //   • invalidatePoints() —— 让下一次积分查询一定真去拉服务器。

    /** 上次刷新积分是不是还新鲜，没到 windowMs 就不用再打网络（默认 60 秒）。 */
    fun pointsFresh(ctx: Context, windowMs: Long = 60_000L): Boolean =
        System.currentTimeMillis() - sp(ctx).getLong(K_POINTS_AT, 0L) < windowMs

    /** 把积分缓存变为「脏」：把时间戳抹到 0，保证下一次 pointsFresh() 一定为 false、积分查询真去打网络。 */
    fun invalidatePoints(ctx: Context) =
        sp(ctx).edit().putLong(K_POINTS_AT, 0L).apply()

    /**
     * Clearing the whole file also drops pointsAt, so pointsFresh then reads a timestamp of 0 and
     * returns false, and cachedPoints returns 0.0.
     */
    fun signOut(ctx: Context) { sp(ctx).edit().clear().apply() }

    // ───────── 发验证码 ─────────
    suspend fun sendCode(ctx: Context, email: String): Res<Unit> = withContext(Dispatchers.IO) {
        // The email is trimmed and lowercased the same way login does it, and no token is sent.
        val r = Secure.call("auth.code", buildJsonObject { put("email", email.trim().lowercase()) }, "")
        if (r.status != 200) return@withContext Res.Err(r.status, errorOf(r.body, r.status))
        // Only the body read is wrapped, so any 200 reply counts as success whatever it contains.
        runCatching {
            r.body
            Res.Ok(Unit)
        }.fold({ it }, { Res.Err(0, "服务器回的东西看不懂，再试一次。") })
    }

    // ───────── 登录（邮箱 + 验证码） ─────────
    data class Session(val token: String, val email: String, val points: Double, val isNew: Boolean)

    suspend fun login(ctx: Context, email: String, code: String): Res<Session> = withContext(Dispatchers.IO) {
        val r = Secure.call(
            "auth.login",
            buildJsonObject { put("email", email.trim().lowercase()); put("code", code.trim()) },
            ""
        )
        if (r.status != 200) return@withContext Res.Err(r.status, errorOf(r.body, r.status))
        runCatching {
            val b = r.body
            val tk = b.str("token")
            val em = b.str("email")
            val pt = b.num("points")
            // Both a JSON boolean true and the string "true" have content "true"; a missing key
            // gives false.
            val isNew = b["isNew"]?.jsonPrimitive?.contentOrNull == "true"
            // The session is saved only after every field is read. A body without a token still
            // saves a blank token, and loggedIn stays false.
            Session(tk, em, pt, isNew).also { saveSession(ctx, it.token, it.email, it.points) }
        }.fold({ Res.Ok(it) }, { Res.Err(0, "服务器回的东西看不懂，再试一次。") })
    }

    // ───────── 我（查积分） ─────────
    data class Me(val email: String, val points: Double, val peak: Boolean, val welcome: Double)

    suspend fun me(ctx: Context): Res<Me> = withContext(Dispatchers.IO) {
        val tk = token(ctx)
        if (tk.isBlank()) return@withContext Res.Err(401, "还没登录")
        /**
         * The request carries an empty JSON object as its payload.
         */
        val r = Secure.call("me", JsonObject(emptyMap()), tk)
        if (r.status != 200) return@withContext Res.Err(r.status, errorOf(r.body, r.status))
        runCatching {
            val b = r.body
            // On success savePoints updates the cached balance and resets the freshness window.
            Me(
                b.str("email"),
                b.num("points"),
                b["peak"]?.jsonPrimitive?.contentOrNull == "true",
                b.num("welcome")
            ).also { m -> savePoints(ctx, m.points) }
        }.fold({ Res.Ok(it) }, { Res.Err(0, "服务器回的东西看不懂，再试一次。") })
    }

    // ───────── 充值码兑积分 ─────────
    suspend fun redeem(ctx: Context, code: String): Res<Double> = withContext(Dispatchers.IO) {
        val tk = token(ctx)
        if (tk.isBlank()) return@withContext Res.Err(401, "还没登录")
        val r = Secure.call("redeem", buildJsonObject { put("code", code.trim()) }, tk)
        if (r.status != 200) return@withContext Res.Err(r.status, errorOf(r.body, r.status))
        runCatching {
            // The points value from the response is cached as the balance and returned.
            val b = r.body; val pt = b.num("points")
            savePoints(ctx, pt); pt
        }.fold({ Res.Ok(it) }, { Res.Err(0, "服务器回的东西看不懂，再试一次。") })
    }

    // ───────── 订单（创建） ─────────
    data class PayOrder(val no: String, val yuan: Int, val points: Int, val codeUrl: String)

    suspend fun createPayOrder(ctx: Context, yuan: Int): Res<PayOrder> = withContext(Dispatchers.IO) {
        val tk = token(ctx)
        if (tk.isBlank()) return@withContext Res.Err(401, "还没登录")
        val r = Secure.call(
            "pay.order",
            buildJsonObject { put("yuan", yuan); put("channel", "native") },
            tk
        )
        if (r.status != 200) return@withContext Res.Err(r.status, errorOf(r.body, r.status))
        runCatching {
            val b = r.body
            // codeUrl 为空时退回 h5Url
            val url = b.str("codeUrl").ifBlank { b.str("h5Url") }
            // This Err is the block's return value rather than an exception, so fold passes it
            // through unchanged.
            if (url.isBlank()) Res.Err(502, "没拿到支付链接，再试一次。")
            else Res.Ok(PayOrder(b.str("no"), b.num("yuan").toInt(), b.num("points").toInt(), url))
        }.fold({ it }, { Res.Err(0, "服务器回的东西看不懂，再试一次。") })
    }

    // ───────── 流水 ─────────
    data class Entry(
        val ts: Long, val kind: String, val points: Double,
        val balance: Double, val model: String,
        val inTokens: Long, val outTokens: Long, val note: String
    )

    suspend fun ledger(ctx: Context, limit: Int = 30): Res<List<Entry>> = withContext(Dispatchers.IO) {
        val tk = token(ctx)
        if (tk.isBlank()) return@withContext Res.Err(401, "还没登录")
        val r = Secure.call("ledger", buildJsonObject { put("limit", limit) }, tk)
        if (r.status != 200) return@withContext Res.Err(r.status, errorOf(r.body, r.status))
        runCatching {
            // A body without items yields an empty list, not an error.
            val arr = r.body["items"]?.jsonArray ?: return@runCatching emptyList<Entry>()
            // Array entries that are not objects are dropped silently. ts goes through Double
            // before toLong.
            arr.mapNotNull { it as? JsonObject }.map { o ->
                Entry(
                    o.num("ts").toLong(), o.str("kind"), o.num("points"), o.num("balance"),
                    o.str("model"), o.num("inTokens").toLong(), o.num("outTokens").toLong(),
                    o.str("note")
                )
            }
        }.fold({ Res.Ok(it) }, { Res.Err(0, "服务器回的东西看不懂，再试一次。") })
    }

    // ───────── 小工具：安全取字段（永不抛异常）─────────
    internal fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

    // 数字字段：先按文本解析成小数，不行再按整数读，都不行就是 0。
    internal fun JsonObject.num(k: String): Double {
        // A JSON null is a JsonPrimitive whose content is null, so it falls through to 0.0.
        val p = this[k] as? JsonPrimitive ?: return 0.0
        // Example: "12.5" gives 12.5, and 7 gives 7.0 via the text parse. "abc" fails both reads
        // and gives 0.0.
        return p.contentOrNull?.toDoubleOrNull() ?: p.longOrNull?.toDouble() ?: 0.0
    }

    /** 统一走密信通道；解析放 lambda 里，异常都归到 Err(0,...)。 */
    private fun <T> call(
        op: String,
        data: JsonObject = JsonObject(emptyMap()),
        token: String? = null,
        parse: (JsonObject) -> Res<T>
    ): Res<T> {
        // A null token is sent as an empty string, like the unauthenticated calls above.
        val r = Secure.call(op, data, token ?: "")
        if (r.status != 200) return Res.Err(r.status, errorOf(r.body, r.status))
        // parse returns a Res itself, so it can report its own Err. Only thrown exceptions become
        // Err(0, ...).
        return runCatching { parse(r.body) }
            .getOrElse { Res.Err(0, "服务器回的东西看不懂，再试一次。") }
    }

    internal fun errorOf(body: JsonObject, code: Int): String {
        // A blank or missing error field counts as absent.
        val e = body.str("error").ifBlank { null }
        // A message from the server wins over the status mapping. Example: status 500 with an
        // error field "x" gives "x", and status 429 with an empty body gives the rate-limit
        // message.
        return e ?: when (code) {
            0 -> "没连上服务器，看看是不是没网。"
            429 -> "太快了，歇一会儿"
            402 -> "积分用完了"
            else -> "服务器出错了（$code）"
        }
    }
}
