/*
 * Shows a vertical wheel that picks one string from a list and reports the picked index through a
 * callback. A lazy list scrolls with snapping inside a box three item heights tall. A derived
 * state works out which visible item sits nearest the middle of the viewport. An effect reports
 * that index whenever it changes. Each item also reads the list layout to fade and shrink its text
 * by its distance from the centre, and a tap animates that item into the middle.
 */
package xyz.ralbedex.wangji

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 滚轮选择器 WheelPicker。
 *
 * 用 Compose LazyColumn 实现：
 *  · 选中项放大变浓，相邻项淡化 + 缩小
 *  · 中央高亮：半透明横向渐变底
 *  · 触屏：上下滑动 + 惯性滚动 + 自动吸附到最近项
 *  · 点击项：滚动到该项（中央项变化时回调选中）
 */
@Composable
fun WheelPicker(
    items: List<String>,
    selected: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 60.dp,
    itemHeight: Dp = 42.dp,
) {
    // lastIndex is -1 for an empty list, so coerceAtLeast(0) keeps the range at 0..0 and coerceIn
    // cannot throw; with 5 items, selected = 9 starts at index 4.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = selected.coerceIn(0, items.lastIndex.coerceAtLeast(0)),
    )
    val flingBehavior = rememberSnapFlingBehavior(listState)
    val scope = rememberCoroutineScope()

    // 计算当前中央项
    val centerIndex by remember(items.size) {
        // This recomputes only when the layout info it reads changes, and it is rebuilt when
        // items.size changes. For example, with a viewport of 0..300 px the centre is 150, so an
        // item at offset 100 and size 100 scores 0 and wins.
        derivedStateOf {
            val layout = listState.layoutInfo
            // There are no visible items when the list is empty or not yet laid out; the effect
            // below then reports nothing.
            if (layout.visibleItemsInfo.isEmpty()) return@derivedStateOf null
            val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
            layout.visibleItemsInfo
                .minByOrNull { abs(it.offset + it.size / 2f - center) }
                ?.index
        }
    }

    // The effect restarts on every new centre index and calls onSelected only when that index
    // differs from selected, so an index the caller already holds is not reported again.
    androidx.compose.runtime.LaunchedEffect(centerIndex) {
        val ci = centerIndex ?: return@LaunchedEffect
        if (ci != selected) onSelected(ci)
    }

    // The height of three items, together with one item height of content padding above and below,
    // lets the first and last items reach the middle row.
    Box(
        modifier = modifier
            .width(width)
            .height(itemHeight * 3),
        contentAlignment = Alignment.Center,
    ) {
        // 中央高亮区：半透明横向渐变底
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            Color(0x14FFFFFF),
                            Color.Transparent,
                        ),
                    ),
                    shape = RoundedCornerShape(itemHeight / 2),
                )
        )

        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = itemHeight),
            flingBehavior = flingBehavior,
        ) {
            itemsIndexed(items) { index, label ->
                val layoutInfo = listState.layoutInfo
                val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
                // Layout info read here makes each item recompose as the list scrolls. For
                // example, an item at offset 0 and size 100 against a centre of 150 gives |50 −
                // 150| / 100 = 1.
                val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
                // 与视口中心的距离（以项高为单位），不可见项按 2 计
                val distance = if (itemInfo != null) {
                    (abs(itemInfo.offset + itemInfo.size / 2f - viewportCenter) / itemInfo.size).coerceIn(0f, 2f)
                } else 2f
                // An item counts as the centre one when it lies within half an item height of the
                // middle.
                val isCenter = distance < 0.5f

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(itemHeight)
                        .clickable {
                            scope.launch {
                                // Scrolling to the index moves the item to the start of the
                                // content after the top padding, which is the middle row;
                                // centerIndex then changes and onSelected fires.
                                listState.animateScrollToItem(index)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.graphicsLayer {
                            // A distance of 0.8 gives k = 0.5, so the scale is 0.91 and alpha is
                            // 0.7. At a distance of 1.6 or more, the scale bottoms out at 0.82 and
                            // alpha at 0.4.
                            val k = (distance / 1.6f).coerceIn(0f, 1f)
                            val scale = 1f - 0.18f * k
                            scaleX = scale
                            scaleY = scale
                            alpha = 1f - k * 0.6f
                        },
                        color = if (isCenter) Wj.ink else Wj.dim,
                        fontSize = if (isCenter) 19.sp else 16.sp,
                        fontWeight = if (isCenter) FontWeight.Light else FontWeight.Light,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
        }
    }
}
