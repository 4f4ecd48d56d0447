/*
 * Redeems codeIn through Cloud, which returns the new balance; success replaces points, clears the
 * input and turns redeeming off.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun redeemCode(
    ctx: Context,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    codeIn: MutableState<String>,
    points: MutableState<Double>,
    redeeming: MutableState<Boolean>
) {
    busy.value = true; msg.value = ""
    // On error the entered code is kept so it can be corrected.
    when (val r = Cloud.redeem(ctx, codeIn.value)) {
        is Cloud.Res.Ok -> {
            points.value = r.value
            msg.value = "兑换好了，现在有 ${fmtPoints(r.value)} 积分。"
            codeIn.value = ""
            redeeming.value = false
        }
        is Cloud.Res.Err -> msg.value = r.msg
    }
    busy.value = false
}
