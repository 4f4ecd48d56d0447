/*
 * Fetches update details from the "version" call of Secure and, for a usable answer, builds an
 * Info. A caller can then pass Info.url to open, which launches a view intent for it. Any failure
 * in either step is swallowed.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object Updater {

    data class Info(val versionName: String, val versionCode: Int, val url: String, val notes: String)

    /**
     * Runs on the IO dispatcher, and returns null on a non-200 status or any thrown error.
     */
    suspend fun check(ctx: Context): Info? = withContext(Dispatchers.IO) {
        try {
            val resp = Secure.call("version")
            if (resp.status != 200) return@withContext null
            val code = resp.body["versionCode"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            val name = resp.body["versionName"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val url  = resp.body["url"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // A missing or non-numeric versionCode becomes 0, and codes up to 40 are rejected. For
            // example, code 41 with a name and url set yields Info.
            if (code <= 40 || name.isBlank() || url.isBlank()) null
            else Info(name, code, url, resp.body["notes"]?.jsonPrimitive?.contentOrNull.orEmpty())
        } catch (_: Throwable) { null }
    }

    fun open(ctx: Context, url: String) {
        try {
            // The new-task flag is added because ctx may not be an Activity.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {}
    }
}
