// Stands in for AcFun: the video page (www.acfun.cn/v/ac<id>) carrying
// window.videoInfo, whose ksPlayJson names an HLS playlist made from the stored video, built from the
// stored AcFun posts; media on its CDN hosts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray

object AcfunStub : PlatformStub {
    override val hosts = setOf("www.acfun.cn")

    override fun handle(req: Req): Resp? {
        val id = Regex("""^/v/ac(\d+)$""").find(req.path)?.groupValues?.get(1) ?: return null
        val post = Stubs.post(Platform.ACFUN, id)?.takeIf { it.videos.isNotEmpty() }
            ?: return Resp.html("<html>视频不存在</html>", 404)
        val play = Stubs.obj("adaptationSet" to JSONArray().put(Stubs.obj("representation" to JSONArray().put(Stubs.obj(
            "url" to StubMedia.hlsUrl("tx-safety-video.acfun.cn", post), "backupUrl" to JSONArray(),
            "width" to 1280, "height" to 720, "avgBitrate" to post.videos[0].length() * 8 / 1000,
            "frameRate" to 30.0, "codecs" to "avc1.64001F,mp4a.40.2", "qualityType" to "720p",
        )))))
        val info = Stubs.obj(
            "title" to post.text, "createTimeMillis" to post.time,
            "coverUrl" to StubMedia.url("imgs.aixifan.com", post, 'i').ifEmpty { null },
            "user" to Stubs.obj("id" to post.handle, "name" to post.authorName, "headUrl" to StubMedia.url("imgs.aixifan.com", post, 'a')),
            "currentVideoInfo" to Stubs.obj("durationMillis" to 1000L * maxOf(1, post.videos[0].length() / (188 * 64)),
                "ksPlayJson" to play.toString()),
        )
        return Resp.html("<html><script>window.pageInfo = window.videoInfo = $info;</script></html>")
    }
}
