package xyz.ralbedex.wangji

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 面上那一条输入框。
@Composable
private fun ChatComposer(
    input: String,
    onInput: (String) -> Unit,
    locked: Boolean,
    preview: ImageBitmap?,
    onPick: () -> Unit,
    onClearPending: () -> Unit,
    onSend: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
    ) {
        // 附的图、缩略预览贴在条上、还没送出、点叉清掉。
        if (preview != null) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Crop fills the 52dp square whatever the image's aspect ratio.
                    Image(preview, null, Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop)
                    // The 20dp clear badge overlaps the thumbnail's top-right corner.
                    Box(Modifier.align(Alignment.TopEnd).size(20.dp).wjPress(0.85f) { onClearPending() }
                        .clip(CircleShape).background(Color(0xCC000000)),
                        contentAlignment = Alignment.Center) {
                        WjIconView(WjIcon.Close, Wj.ink, 9.dp)
                    }
                }
            }
        }
        // Bottom alignment keeps both buttons level with the last line as the field grows to five
        // lines.
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start) {   // 图标输入框、左贴屏幕左、不集中右
        // 附图按钮、对方不在说就能点。
        Box(Modifier.size(40.dp).wjPress { if (!locked) onPick() },
            contentAlignment = Alignment.Center) {
            // Dimmed while locked, matching the tap above, which does nothing then.
            WjIconView(WjIcon.Image,
                Wj.dim.copy(alpha = if (locked) 0.3f else 1f), 19.dp)
        }
        // Typing is blocked while locked, and weight(1f) gives the field all width left after the
        // 40dp and 44dp buttons.
        BasicTextField(value = input, onValueChange = onInput, enabled = !locked,
            textStyle = TextStyle(color = Wj.ink, fontSize = 15.sp,
                fontWeight = FontWeight.Light, lineHeight = 22.sp),
            cursorBrush = SolidColor(Wj.cyan),
            modifier = Modifier.weight(1f).testTag("chat-input").padding(horizontal = 12.dp, vertical = 9.dp),
            maxLines = 5,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint shows only on empty input and is drawn before inner(), so the
                    // cursor sits on top of it.
                    if (input.isEmpty()) Text(if (locked) "等她说完" else "说点什么…",
                        color = Wj.dim.copy(alpha = 0.42f), fontSize = 15.sp,
                        fontWeight = FontWeight.Light)
                    inner()
                }
            })
        // The tap always reaches onSend, even while locked; only the icon dims, so the caller has
        // to ignore sends while locked.
        Box(Modifier.size(44.dp).testTag("chat-send").wjPress(0.85f) { onSend() },
            contentAlignment = Alignment.Center) {
            // 锁着也不消失、暗着、不抢位。
            WjIconView(WjIcon.Send, if (locked) Wj.dim.copy(alpha = 0.35f) else Wj.ink, 18.dp)
        }
        }
        Spacer(Modifier.height(2.dp))
    }
}
