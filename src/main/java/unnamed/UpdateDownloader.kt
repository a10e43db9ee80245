/*
 * Fetches an update through the update gate using the given token. It streams the file to
 * update.part while hashing it and reporting progress. Then it checks the length and SHA-256 and
 * renames the file to a name carrying the version. The result is kept in
 * UpdateHelper.cachedUpdate, so a later call with the same versionCode and size returns that file
 * without a request.
 */
package unnamed

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * Descarrega a versão indicada pelo servidor e valida o tamanho e o SHA-256
 * antes de a guardar; reutiliza o ficheiro já descarregado da mesma versão.
 */
suspend fun downloadUpdate(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): File {
    UpdateHelper.cachedUpdate?.takeIf {
        // The cached file is reused only if the version matches, the file still exists and its
        // length equals info.size.
        it.first == info.versionCode && it.second.isFile && it.second.length() == info.size
    }?.second?.let { return it }
    // Any failure while building the URL becomes IOException("no download link").
    val url = runCatching {
        UpdateGate.buildUrl(GateConfig.gateUrl.trim(), "dl").newBuilder()
            .apply { addQueryParameter("t", info.token) }.build().toString()
    }.getOrNull() ?: throw IOException("no download link")
    UpdateHelper.clearUpdateCache(context)
    // Falls back to the internal cache when external storage is unavailable.
    val d = File(context.externalCacheDir ?: context.cacheDir, "updates"); d.mkdirs()
    val part = File(d, "update.part"); val apk = File(d, "update-${info.versionCode}.apk")
    val messageDigest = MessageDigest.getInstance("SHA-256")
    val request = Request.Builder().url(url).header("User-Agent", UserAgents.userAgent(context, AppConfig.brandName)).build()
    try {
        NetworkHttpClient.client.value.newBuilder().connectTimeout(UpdateApi.connectTimeoutSeconds, TimeUnit.SECONDS).readTimeout(UpdateApi.readTimeoutSeconds, TimeUnit.SECONDS).build().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("empty response")
            // The expected size takes priority over Content-Length. If neither is known,
            // totalBytes is not positive.
            val totalBytes = info.size.takeIf { it > 0 } ?: body.contentLength()
            // -2 is a value percent never takes, not even -1, so the first chunk always triggers a
            // report.
            var bytesRead = 0L; var lastProgress = -2
            FileOutputStream(part).use { output ->
                body.source().inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before each read, so cancellation stops the loop between 64 KiB
                        // chunks. The catch below then deletes the partial file.
                        coroutineContext.ensureActive()
                        val bytesReadThisTime = input.read(buffer)
                        if (bytesReadThisTime < 0) break
                        output.write(buffer, 0, bytesReadThisTime)
                        messageDigest.update(buffer, 0, bytesReadThisTime)
                        bytesRead += bytesReadThisTime.toLong()
                        // Example: 3 MiB read of a 12 MiB file gives 25. With an unknown size, -1
                        // is reported once.
                        val percent = if (totalBytes > 0) ((bytesRead * 100) / totalBytes).toInt().coerceIn(0, 100) else -1
                        if (percent != lastProgress) { onProgress(percent); lastProgress = percent }
                    }
                }
            }
            // Skipped when info.size is not positive, which leaves the hash as the only check.
            if (info.size > 0 && bytesRead != info.size) throw CorruptUpdateException()
        }
        // Um hash diferente indica ficheiro incompleto ou alterado.
        val actualSha256 = messageDigest.digest().joinToString("") { "%02x".format(it) }
        if (!actualSha256.equals(info.sha256, ignoreCase = true)) throw CorruptUpdateException()
        if (!part.renameTo(apk)) throw IOException("could not save the update")
        // Readable by every user, not only the app.
        apk.setReadable(true, false)
    } catch (exception: Throwable) { part.delete(); throw exception }
    // Set only after the rename has succeeded.
    UpdateHelper.cachedUpdate = info.versionCode to apk
    return apk
}
