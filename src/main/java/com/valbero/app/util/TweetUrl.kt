/*
 * Extracts the numeric status ID from a pasted link or bare ID by trying a slash-prefixed path,
 * then a path without the slash, then a digits-only string, and returns the first match.
 */
package com.valbero.app.util

/**
 * 解析推文链接，提取唯一的 Tweet ID
 * 支持格式：
 *   - https://x.com/user/status/12345
 *   - https://twitter.com/user/status/12345
 *   - https://x.com/#!/user/status/12345
 *   - 纯数字 ID
 *   - i/web/status/12345 类型
 */
object TweetUrl {

    private val hostRegex = Regex(
        "(?:x\\.com|twitter\\.com|mobile\\.twitter\\.com|www\\.x\\.com|www\\.twitter\\.com)"
    )

    private val statusRegex = Regex(
        "/(?:#!\\/)?[A-Za-z0-9_]{1,20}/status(?:es)?/(\\d{2,25})"
    )

    /**
     * A bare ID needs 15 to 25 digits, so "12345" alone gives null.
     */
    private val pureIdRegex = Regex("^(\\d{15,25})$")

    /**
     * 从输入的推文链接中提取唯一的 tweet ID
     * @param raw 用户输入，可能是完整 URL、数字 ID、或其他变体
     * @return tweet ID 数字字符串，或 null（无法识别）
     */
    fun parse(raw: String): String? {
        val trimmed = raw.trim()
            .replace(Regex("^[a-zA-Z]+://"), "") // 去掉协议前缀防止影响正则

        // 1) 标准格式：https://x.com/user/status/12345
        statusRegex.find(trimmed)?.let {
            return it.groupValues[1]
        }

        // 2) 前导斜杠可省略的路径：user/status/12345
        val slashlessStatusRegex = Regex("/?[A-Za-z0-9_]{1,20}/status(?:es)?/(\\d{2,25})")
        // Catches "user/status/12345", which statusRegex misses because there is no slash before
        // the user name.
        slashlessStatusRegex.find(raw)?.let {
            return it.groupValues[1]
        }

        // 3) 纯数字 ID
        pureIdRegex.find(trimmed)?.let {
            return it.groupValues[1]
        }

        return null
    }
}
