package xyz.ralbedex.wangji

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 单条权限/设置：左侧一个小圆点表示是否开启，旁边标题和说明；整条可点（去开或查看详情） */
@Composable
private fun PermRow(item: Perms.Item, onClick: () -> Unit) {
    val pressed = Modifier.fillMaxWidth().wjPress(0.97f, onClick = onClick)
    Row(
        modifier = pressed.clip(RoundedCornerShape(16.dp)).background(Color(0x10FFFFFF)).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(
                    when (item.ok) {
                        true -> Wj.cyan
                        false -> Wj.gold
                        null -> Wj.dim.copy(alpha = 0.45f)  // 只是「点开看看」，不算未开启
                    }
                )
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all leftover width, so long hints wrap and the status
        // label stays pinned at the right edge.
        Column(Modifier.weight(1f)) {
            Text(item.title, color = Wj.ink, fontSize = 14.sp, fontWeight = FontWeight.Light)
            Spacer(Modifier.height(3.dp))
            Text(item.hint, color = Wj.dim.copy(alpha = 0.78f), fontSize = 11.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(10.dp))
        // Only the false state uses gold here, matching the dot, so gold always means something to
        // turn on; true and null share the dim colour.
        Text(
            when (item.ok) {
                true -> "已开"
                false -> "去开"
                null -> "看看"
            },
            color = if (item.ok == false) Wj.gold else Wj.dim.copy(alpha = 0.7f),
            fontSize = 12.sp
        )
    }
}

/**
 * Emits the text and spacer straight into the caller's layout, so the 8dp gap only separates them
 * vertically inside a Column.
 */
@Composable fun SectionTitle(text: String) {
    Text(text, color = Wj.ink.copy(alpha = 0.9f), fontSize = 14.sp, fontWeight = FontWeight.Light, letterSpacing = 2.sp)
    Spacer(Modifier.height(8.dp))
}

@Composable fun EditableBlock(
    value: String,
    onChange: (String) -> Unit,
    minHeight: Dp,
    placeholder: String,
    mask: Boolean = false,
    singleLine: Boolean = false
) {
    // The field is controlled: typed text only appears if onChange feeds the new string back as
    // value. Masking changes display only; onChange still gets the plain text.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color(0x14FFFFFF)).padding(16.dp),
        textStyle = TextStyle(color = Wj.ink, fontSize = 14.sp, fontWeight = FontWeight.Light, lineHeight = 22.sp),
        cursorBrush = SolidColor(Wj.cyan),
        singleLine = singleLine,
        visualTransformation = if (mask) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            Box(
                modifier = Modifier.heightIn(min = minHeight)
            ) {
                // The placeholder shares the Box with the field and is drawn first, so the cursor
                // sits over it; it vanishes on the first character.
                if (value.isEmpty()) Text(placeholder, color = Wj.dim.copy(alpha = 0.45f), fontSize = 13.sp, lineHeight = 22.sp)
                inner()
            }
        }
    )
}
