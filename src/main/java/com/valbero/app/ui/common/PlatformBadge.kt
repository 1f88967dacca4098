/*
 * Draws a platform's icon, either alone or inside a pill-shaped chip next to the platform's
 * localized name. Both branches resolve the same drawable and string for the platform, and
 * showLabel only chooses the layout. The label doubles as the icon's content description, so the
 * icon carries accessible text even when no text is drawn. The caller's modifier always lands on
 * the outermost element of whichever branch runs.
 */
package com.valbero.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valbero.app.R
import com.valbero.app.data.Platform

@Composable
fun PlatformBadge(
    platform: Platform,
    modifier: Modifier = Modifier,
    size: Dp = 12.dp,
    showLabel: Boolean = true,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant
) {
    // This when has no else branch, so it must cover every Platform; adding a value means adding a
    // branch here and in the label mapping below, or the code will not compile.
    val iconRes = when (platform) {
        Platform.X -> R.drawable.ic_platform_x
        Platform.DOUYIN -> R.drawable.ic_platform_douyin
        Platform.KUAISHOU -> R.drawable.ic_platform_kuaishou
        Platform.TIKTOK -> R.drawable.ic_platform_tiktok
        Platform.WEIBO -> R.drawable.ic_platform_weibo
        Platform.BILIBILI -> R.drawable.ic_platform_bilibili
        Platform.XIAOHONGSHU -> R.drawable.ic_platform_xiaohongshu
        Platform.TOUTIAO -> R.drawable.ic_platform_toutiao
        Platform.XIGUA -> R.drawable.ic_platform_xigua
        Platform.ACFUN -> R.drawable.ic_platform_acfun
        Platform.PINTEREST -> R.drawable.ic_platform_pinterest
        Platform.BLUESKY -> R.drawable.ic_platform_bluesky
        Platform.HAIKAN -> R.drawable.ic_platform_haikan
    }

    // stringResource reads the current configuration during composition, so the label follows
    // locale changes without extra code.
    val label = when (platform) {
        Platform.X -> stringResource(R.string.platform_x)
        Platform.DOUYIN -> stringResource(R.string.platform_douyin)
        Platform.KUAISHOU -> stringResource(R.string.platform_kuaishou)
        Platform.TIKTOK -> stringResource(R.string.platform_tiktok)
        Platform.WEIBO -> stringResource(R.string.platform_weibo)
        Platform.BILIBILI -> stringResource(R.string.platform_bilibili)
        Platform.XIAOHONGSHU -> stringResource(R.string.platform_xiaohongshu)
        Platform.TOUTIAO -> stringResource(R.string.platform_toutiao)
        Platform.XIGUA -> stringResource(R.string.platform_xigua)
        Platform.ACFUN -> stringResource(R.string.platform_acfun)
        Platform.PINTEREST -> stringResource(R.string.platform_pinterest)
        Platform.BLUESKY -> stringResource(R.string.platform_bluesky)
        Platform.HAIKAN -> stringResource(R.string.platform_haikan)
    }

    // With no label, the caller's modifier goes straight on the Image. The corner radius is a
    // quarter of the icon size, for example 12.dp gives 3.dp corners.
    if (!showLabel) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = label,
            modifier = modifier
                .size(size)
                .clip(RoundedCornerShape(size / 4)),
            contentScale = ContentScale.Fit
        )
    } else {
        // The 50 is a percentage of the smaller side, so each end is a half-circle and the chip
        // stays a full pill at any label length.
        val shape = RoundedCornerShape(50)
        // Modifier order matters: clipping before background and border keeps both inside the pill
        // outline, and padding comes last so the icon and text sit 6.dp and 3.dp inside the
        // border.
        Row(
            modifier = modifier
                .clip(shape)
                .background(backgroundColor)
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                    shape = shape
                )
                .padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fresh Modifier is used here because the caller's modifier is already on the Row
            // and must not be applied twice.
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = label,
                modifier = Modifier
                    .size(size)
                    .clip(RoundedCornerShape(size / 4)),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.width(4.dp))

            // maxLines keeps the chip a single line; with no overflow argument, extra text is
            // clipped rather than ellipsized.
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
