/*
 * Creates a payment order for y through Cloud and opens its code URL in WeChat, reporting progress
 * and outcome by writing to Compose state the caller holds.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun createPayOrderAndLaunch(
    ctx: Context,
    y: Int,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    awaitingPay: MutableState<Boolean>,
    recharge: MutableState<Boolean>
) {
    busy.value = true; msg.value = "正在下单…"
    when (val r = Cloud.createPayOrder(ctx, y)) {
        is Cloud.Res.Ok -> {
            if (launchWeChat(ctx, r.value.codeUrl)) {
                awaitingPay.value = true
                recharge.value = false
                msg.value = "付完回来自动刷新。"
            } else {
                // When WeChat can't be launched, awaitingPay and recharge stay unchanged.
                copyLink(ctx, r.value.codeUrl)
                msg.value = "没拉起微信，链接已复制，发到微信里点开就行。"
            }
        }
        is Cloud.Res.Err -> msg.value = r.msg
    }
    busy.value = false
}
