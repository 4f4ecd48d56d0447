/*
 * Asks Cloud to send a verification code to input and, on success, marks it sent and sets wait to
 * 60.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun sendCode(
    ctx: Context,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    input: MutableState<String>,
    sent: MutableState<Boolean>,
    wait: MutableState<Int>
) {
    busy.value = true; msg.value = ""
    when (val r = Cloud.sendCode(ctx, input.value)) {
        is Cloud.Res.Ok -> {
            sent.value = true
            wait.value = 60
            msg.value = "验证码发出一封，去邮箱看看。"
        }
        is Cloud.Res.Err -> msg.value = r.msg
    }
    // Cleared after either result, so busy spans the whole request.
    busy.value = false
}
