// Stands in for Haokan (haokan.baidu.com): the video page in its JSON form (v?vid=<vid>&_format=json,
// data.apiData.curVideoMeta with the clarity list), built from the stored Haokan posts; media on its
// CDN hosts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray

object HaokanStub : PlatformStub {
    override val hosts = setOf("haokan.baidu.com")

    override fun handle(req: Req): Resp? {
        if (req.path != "/v" || req.query["_format"] != "json") return null
        val post = Stubs.post(Platform.HAIKAN, req.query["vid"].orEmpty())?.takeIf { it.videos.isNotEmpty() }
            ?: return Resp.json(Stubs.obj("errno" to 2, "error" to "视频不存在", "data" to Stubs.obj()))
        val meta = Stubs.obj(
            "id" to post.id, "title" to post.text, "publish_time" to post.time / 1000,
            "poster" to StubMedia.url("f7.baidu.com", post, 'i').ifEmpty { null },
            "duration" to maxOf(1, post.videos[0].length() / (188 * 64)),
            "mth" to Stubs.obj("mthid" to post.handle, "author_name" to post.authorName,
                "author_photo" to StubMedia.url("f7.baidu.com", post, 'a')),
            "clarityUrl" to JSONArray().put(Stubs.obj("key" to "hd", "title" to "高清",
                "url" to StubMedia.url("vd3.bdstatic.com", post, 'v'), "videoBps" to post.videos[0].length() * 8,
                "vodVideoHW" to "720$$1280")),
        )
        return Resp.json(Stubs.obj("errno" to 0, "error" to "", "data" to Stubs.obj("apiData" to Stubs.obj("curVideoMeta" to meta))))
    }
}
