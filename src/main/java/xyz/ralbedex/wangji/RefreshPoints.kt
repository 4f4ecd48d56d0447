/*
 * Reloads the points balance from Cloud; on an error the shown value stays unchanged.
 */
package xyz.ralbedex.wangji

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun refreshPoints(ctx: Context, points: MutableState<Double>) {
    val r = Cloud.me(ctx)
    if (r is Cloud.Res.Ok) points.value = r.value.points
}
