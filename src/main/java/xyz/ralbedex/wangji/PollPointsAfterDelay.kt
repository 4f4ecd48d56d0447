package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun pollPointsAfterDelay(
    ctx: Context, points: MutableState<Double>, msg: MutableState<String>
) {
    // Give the payment time to land before checking the balance again
    delay(1500)
    val before = points.value
    val r = Cloud.me(ctx)
    if (r is Cloud.Res.Ok) {
        val me = r.value
        points.value = me.points
        // Announce only a rise over the balance read after the delay; on error points and message
        // stay unchanged.
        if (me.points > before) {
            msg.value = "到账了，现在有 ${fmtPoints(me.points)} 积分。"
        }
    }
}
