/*
 * Signs in with the entered input and verification code through Cloud, then on success stores the
 * returned email and points in the caller's Compose state.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun login(
    ctx: Context,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    input: MutableState<String>,
    code: MutableState<String>,
    logged: MutableState<Boolean>,
    email: MutableState<String>,
    points: MutableState<Double>
) {
    busy.value = true; msg.value = ""
    when (val r = Cloud.login(ctx, input.value, code.value)) {
        is Cloud.Res.Ok -> {
            logged.value = true
            email.value = r.value.email
            points.value = r.value.points
            code.value = ""
            // The welcome message is shown only for a new account; otherwise msg is cleared.
            msg.value = if (r.value.isNew) "欢迎，送了 ${r.value.points} 积分。" else ""
        }
        is Cloud.Res.Err -> msg.value = r.msg
    }
    busy.value = false
}
