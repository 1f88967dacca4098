// Stands in for the update servers: download.example/valbero/latest.json (the manifest, made from the
// APK that Stubs.setUpdate gives) and download.vendor.example (the APK itself, with Range).
package com.valbero.stubs

import org.json.JSONArray
import java.io.File
import java.security.MessageDigest

object UpdateStub : PlatformStub, Resettable {
    override val hosts = setOf("download.example", "download.vendor.example")
    private class Update(val apk: File, val code: Int, val name: String)
    @Volatile private var update: Update? = null

    fun set(apk: File, versionCode: Int, versionName: String) { update = Update(apk, versionCode, versionName) }
    override fun reset() { update = null }

    override fun handle(req: Req): Resp? {
        val u = update
        return when {
            req.host == "download.example" && req.path == "/valbero/latest.json" -> {
                if (u == null) return Resp.text(404, "no release")
                val sha = MessageDigest.getInstance("SHA-256").digest(u.apk.readBytes()).joinToString("") { "%02x".format(it) }
                Resp.json(Stubs.obj(
                    "versionCode" to u.code, "versionName" to u.name,
                    "apkUrl" to "https://download.vendor.example/valbero/valbero-${u.name}.apk",
                    "sizeBytes" to u.apk.length(), "sha256" to sha,
                    "changelog" to Stubs.obj("zh" to JSONArray().put("版本 ${u.name}"), "en" to JSONArray().put("Version ${u.name}")),
                    "force" to false, "publishedAt" to Stubs.isoDate(u.apk.lastModified()),
                ))
            }
            req.host == "download.vendor.example" && u != null && req.path == "/valbero/valbero-${u.name}.apk" ->
                StubMedia.range(req, u.apk, "application/vnd.android.package-archive")
            else -> null
        }
    }
}
