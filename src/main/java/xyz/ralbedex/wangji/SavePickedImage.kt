/*
 * Runs Img.save on the IO dispatcher and stores its result in a Compose state.
 */
package xyz.ralbedex.wangji

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePickedImage(
    ctx: Context,
    uri: Uri,
    pending: MutableState<Img.Saved?>,
) {
    // The assignment happens after withContext resumes on the caller's dispatcher.
    pending.value = withContext(Dispatchers.IO) { Img.save(ctx, uri) }
}
