/*
 * Holds one observable key so that swipeable items can share which one is open.
 */
package com.valbero.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 记录当前处于露出状态的条目 key；为 null 表示没有条目露出。
class SwipeCoordinator {
    var openKey by mutableStateOf<Any?>(null)
}
