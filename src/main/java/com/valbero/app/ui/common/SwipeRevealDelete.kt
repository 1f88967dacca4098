/*
 * Composable that lets its content be dragged left to reveal a strip of fixed-width action buttons
 * behind it. The content's horizontal offset lives in one Animatable. Drag deltas snap it within
 * the reveal width, and release animates it to fully open or fully closed. A derived open flag is
 * reported through onRevealChange. When both a coordinator and an itemKey are given, a release
 * writes the key into coordinator.openKey, and any item whose key no longer matches animates
 * itself shut, so at most one item stays open.
 */
package com.valbero.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun SwipeRevealDelete(
    actions: List<SwipeAction>,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    onRevealChange: (Boolean) -> Unit = {},
    /**
     * 与 [coordinator] 配对使用：[itemKey] 是该条目的唯一标识。
     * 同一 coordinator 只允许一个条目处于展开状态，避免多条目同时滑开。
     */
    coordinator: SwipeCoordinator? = null,
    itemKey: Any? = null,
    content: @Composable () -> Unit
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Each button is 56dp wide, so the reveal width grows with the action count: two actions give
    // 112dp, converted to pixels at the current density. With no actions this is 0, so drags clamp
    // to 0 and nothing moves.
    val actionWidthPx = with(density) { (actions.size * 56).dp.toPx() }
    val offsetX = remember { Animatable(0f) }
    // The -1 threshold treats sub-pixel leftovers as closed, and derivedStateOf makes readers
    // recompose only when the boolean flips, not on every offset change.
    val isOpen by remember { derivedStateOf { offsetX.value < -1f } }

    // This also fires once with false on first composition, not only on later changes.
    LaunchedEffect(isOpen) { onRevealChange(isOpen) }

    // coordinator.openKey 变化且不是自己 → 自动收起
    LaunchedEffect(coordinator?.openKey, itemKey) {
        if (coordinator != null && itemKey != null &&
            coordinator.openKey != itemKey && offsetX.value < -1f
        ) {
            offsetX.animateTo(0f, tween(200))
        }
    }

    // The drag callback cannot suspend, so snapTo is launched. For example, offset -100, delta -30
    // and width 112 give -130, which is clamped to -112.
    val draggableState = rememberDraggableState { delta ->
        scope.launch {
            val newValue = (offsetX.value + delta).coerceIn(-actionWidthPx, 0f)
            offsetX.snapTo(newValue)
        }
    }

    Box {
        // 背景操作按钮
        if (actions.isNotEmpty()) {
            // matchParentSize sizes the buttons to the content's height, and Arrangement.End puts
            // them at the right edge, exactly where the negative offset exposes them.
            Row(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(16.dp)),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                actions.forEach { action ->
                    Box(
                        modifier = Modifier
                            .width(56.dp)
                            .fillMaxHeight()
                            .background(action.backgroundColor)
                            .clickable(onClick = action.onClick),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = action.icon,
                            contentDescription = action.contentDescription,
                            tint = action.iconTint,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                }
            }
        }

        // 内容层（可滑动）
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(backgroundColor)
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = {
                        val shouldOpen = offsetX.value < -actionWidthPx / 2
                        // 拖动结束时维护 coordinator 状态
                        if (itemKey != null && coordinator != null) {
                            // openKey is cleared only when this item holds it, so closing one row
                            // never drops another row's claim.
                            if (shouldOpen) {
                                coordinator.openKey = itemKey
                            } else if (coordinator.openKey == itemKey) {
                                coordinator.openKey = null
                            }
                        }
                        scope.launch {
                            offsetX.animateTo(
                                targetValue = if (shouldOpen) -actionWidthPx else 0f,
                                animationSpec = tween(200)
                            )
                        }
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
