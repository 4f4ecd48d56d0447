package xyz.ralbedex.wangji

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ChatHeader(onClose: () -> Unit, onHer: () -> Unit, onNew: () -> Unit, onList: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.height(18.dp))
        // Start alignment lines the icon up with the 24dp row inset while the tap target stays
        // 40dp.
        Box(Modifier.size(40.dp).wjPress(onClick = onClose), contentAlignment = Alignment.CenterStart) {
            WjIconView(WjIcon.Back, Wj.dim, 20.dp)
        }
        // This spacer and the one after the label split the free space equally. The label sits
        // midway between the back button and the two right-hand buttons, not at the exact screen
        // centre.
        Spacer(Modifier.weight(1f))
        // wjPress comes before padding, so the whole padded area reacts to taps, not just the
        // glyph.
        Box(
            Modifier.testTag("chat-her").wjPress(0.9f, onClick = onHer)
                .clip(CircleShape).padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(text = "她", color = Wj.dim, fontSize = 13.sp, letterSpacing = 5.sp)
        }
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(40.dp).testTag("chat-new").wjPress(onClick = onNew), contentAlignment = Alignment.Center) {
            WjIconView(WjIcon.Plus, Wj.dim, 18.dp)
        }
        Box(Modifier.size(40.dp).testTag("chat-list-entry").wjPress(onClick = onList), contentAlignment = Alignment.Center) {
            WjIconView(WjIcon.Menu, Wj.dim, 17.dp)
        }
    }
}

@Composable
private fun ProposalCard(text: String, onAccept: () -> Unit, onDecline: () -> Unit) {
    val quote = Wj.text_dim
    // The 3dp strip comes after clip, so the rounded corners trim it. It comes before padding, so
    // it spans the card's full height. The 16dp start padding keeps the text clear of it.
    Box(Modifier.padding(start = 28.dp, end = 38.dp, bottom = 12.dp)) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Wj.rim_0d07)
                .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)), RoundedCornerShape(8.dp))
                .drawBehind { drawRect(quote, size = Size(3.dp.toPx(), size.height)) }
                .padding(start = 16.dp, end = 14.dp, top = 13.dp, bottom = 14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                WjIconView(WjIcon.Plus, Wj.text_dim, 12.dp)
                Text("林知远提议建立新的回忆", color = Wj.text_dim, fontSize = 9.sp, letterSpacing = 1.6.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text(text, color = Wj.text_dim, fontSize = 10.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(10.dp))
            // A 99dp corner radius on a row this short makes the border a full pill at any height.
            Row(Modifier.border(BorderStroke(1.dp, Color.White.copy(alpha = 0.20f)), RoundedCornerShape(99.dp))) {
                Box(Modifier.weight(1f).testTag("chat-propose-decline")
                    .wjPress(onClick = onDecline).padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Text("不要", color = Wj.text_dim, fontSize = 10.sp, letterSpacing = 1.3.sp)
                }
                // A 1dp divider between the two equal-weight halves. Both buttons get the same
                // width whatever their labels are.
                Box(Modifier.width(1.dp).height(24.dp).align(Alignment.CenterVertically).background(Color.White.copy(alpha = 0.20f)))
                Box(Modifier.weight(1f).testTag("chat-propose-accept")
                    .wjPress(onClick = onAccept).padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Text("去看看", color = Wj.text_dim, fontSize = 10.sp, letterSpacing = 1.3.sp)
                }
            }
        }
    }
}

@Composable
private fun DaySep(text: String) {
    val s = Wj.text_dim; val ink = Wj.dim_0d6
    Row(Modifier.fillMaxWidth().padding(vertical = 28.dp), verticalAlignment = Alignment.CenterVertically) {
        // The two gradients mirror each other. The lines are strongest next to the label and fade
        // toward the edges, and equal weights keep the label centred.
        Box(Modifier.weight(1f).height(1.dp).background(Brush.horizontalGradient(listOf(Color.Transparent, s))))
        Text(text, color = ink, fontSize = 10.sp, letterSpacing = 3.2.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 14.dp))
        Box(Modifier.weight(1f).height(1.dp).background(Brush.horizontalGradient(listOf(s, Color.Transparent))))
    }
}
