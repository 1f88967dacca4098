/*
 * Resolves a Pinterest pin through the public PinResource endpoint. A pin.it short link is followed
 * to the pin URL first. A video pin gives its video_list (MP4 and HLS); otherwise, when images are
 * wanted, the carousel's images or the pin's own image.
 */
package com.valbero.app.data

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

object PinterestClient {
    /**
     * The data parameter is a URL-encoded JSON options object naming the pin.
     */
    private const val PIN_RESOURCE_URL = "https://www.pinterest.com/resource/PinResource/get/?data="

    /** @throws XApiClient.ApiException when the pin can't be resolved or has no media. */
    suspend fun fetch(client: OkHttpClient, link: String, includeImages: Boolean): TweetInfo = withContext(Dispatchers.IO) {
        // The id is taken from the link first, then from the URL reached after following a short
        // link's redirects.
        val id = PlatformLink.pinterestId(link)
            ?: PlatformLink.pinterestId(ClientHttp.get(client, link, "pinterest").first)
            ?: throw XApiClient.ApiException(404, "pinterest pin id not found")
        // The "detailed" field set is requested, with an empty context.
        val options = """{"options":{"id":"$id","field_set_key":"detailed"},"context":{}}"""
        val (_, body) = ClientHttp.get(client, PIN_RESOURCE_URL + URLEncoder.encode(options, "UTF-8"), "pinterest")
        // Only resource_response.data is read; an answer without it fails with 404.
        val pin = ClientHttp.json(body, "pinterest").optJSONObject("resource_response")?.optJSONObject("data")
            ?: throw XApiClient.ApiException(404, "pinterest pin not found")
        val list = pin.optJSONObject("videos")?.optJSONObject("video_list")
        // Each key of video_list is one variant. Entries without an http url are skipped, a URL
        // containing .m3u8 is typed as HLS, and no bitrate is given.
        val variants = list?.keys()?.asSequence()?.mapNotNull { key ->
            val v = list.optJSONObject(key) ?: return@mapNotNull null
            val url = v.optString("url").takeIf { it.startsWith("http") } ?: return@mapNotNull null
            MediaVariant(
                bitrate = null,
                contentType = if (url.contains(".m3u8")) "application/x-mpegURL" else "video/mp4",
                url = url,
                width = v.optInt("width").takeIf { it > 0 },
                height = v.optInt("height").takeIf { it > 0 },
            )
        }?.toList().orEmpty()
        // All variants go into a single VideoMedia. The duration is the largest one any entry
        // reports, with missing values counting as 0, and the aspect ratio comes from the first
        // variant that has a width or height.
        val videos = if (variants.isEmpty()) emptyList() else listOf(
            VideoMedia(
                index = 0,
                posterUrl = image(pin.optJSONObject("images"))?.optString("url"),
                durationMs = list?.keys()?.asSequence()?.map { list.optJSONObject(it)?.optLong("duration") ?: 0L }?.maxOrNull()?.takeIf { it > 0 },
                aspectRatioW = variants.firstNotNullOfOrNull { it.width },
                aspectRatioH = variants.firstNotNullOfOrNull { it.height },
                variants = variants,
            ),
        )
        // Images are read only for a pin without video and only when the caller asks for them.
        val photos = if (videos.isNotEmpty() || !includeImages) emptyList() else {
            val slots = pin.optJSONObject("carousel_data")?.optJSONArray("carousel_slots")
            // The carousel's slot images are used when there are any; otherwise the pin's own
            // images map is used.
            val images = (0 until (slots?.length() ?: 0)).mapNotNull { slots!!.optJSONObject(it)?.optJSONObject("images") }
                .ifEmpty { listOfNotNull(pin.optJSONObject("images")) }
            // Each images map is reduced to one size by image, entries without an http url are
            // dropped, and indexes follow the filtered order.
            images.mapNotNull(::image).filter { it.optString("url").startsWith("http") }.mapIndexed { i, img ->
                PhotoMedia(i, img.optString("url"), img.optInt("width").takeIf { it > 0 }, img.optInt("height").takeIf { it > 0 })
            }
        }
        // A pin with images fails here when includeImages is false, since photos was left empty.
        if (videos.isEmpty() && photos.isEmpty()) throw XApiClient.ApiException(404, "pinterest pin has no media")
        val pinner = pin.optJSONObject("pinner")
        TweetInfo(
            id = id,
            authorName = pinner?.optString("full_name").orEmpty(),
            screenName = pinner?.optString("username").orEmpty(),
            avatarUrl = pinner?.optString("image_medium_url").orEmpty(),
            createdAt = createdAt(pin.optString("created_at")),
            text = pin.optString("title").ifBlank { pin.optString("description") },
            videos = videos,
            photos = photos,
            platform = Platform.PINTEREST,
        )
    }

    /** The original size of an images map, else its widest size. */
    private fun image(images: JSONObject?): JSONObject? = images?.optJSONObject("orig")
        ?: images?.keys()?.asSequence()?.mapNotNull { images.optJSONObject(it) }?.maxByOrNull { it.optInt("width") }

    /** Pinterest's "EEE, dd MMM yyyy HH:mm:ss Z" in TweetInfo's form; null when it doesn't parse. */
    private fun createdAt(raw: String): String? = runCatching {
        // The reformatted time is written in the default time zone; a missing or unparsable value
        // gives null through runCatching.
        SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH)
            .format(SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(raw)!!)
    }.getOrNull()
}
