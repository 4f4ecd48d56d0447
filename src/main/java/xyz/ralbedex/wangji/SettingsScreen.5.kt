package xyz.ralbedex.wangji

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A pressable row with the label on the left, taking the free width, and the value on the right.
@Composable
private fun PhoneRow(label: String, value: String, onClick: () -> Unit) {
    // wjPress comes before padding, so the pressed area includes the 11dp vertical padding, not
    // just the text.
    Row(
        Modifier.fillMaxWidth().wjPress(0.96f) { onClick() }.padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Wj.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Unweighted, this is measured first, so a long value narrows the label instead of being
        // squeezed itself.
        Text(value, color = Wj.dim, fontSize = 12.sp)
    }
}
