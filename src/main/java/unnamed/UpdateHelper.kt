/*
 * Groups static helpers that the app calls through UpdateHelper's companion. Most of them fall
 * into four areas: checking for app updates, network diagnostics, parsing motion-easing
 * attributes, and copies of small collection, parsing and coroutine utilities. The update path
 * shares state across calls. checkForUpdate resets and then sets UpdateGate.publishedVersionCode,
 * writes "min_code" and "checked_at" to the "app_update" preferences, and clears cached downloads
 * when nothing newer is found. isUpdateRequired later reads "min_code", and runDiagnostics reports
 * the published code. startUpdate uses the volatile updating flag so that only one update runs at
 * a time. runDiagnostics builds its report line by line through probeEndpoint, DNS lookups and the
 * play log file.
 */
package unnamed

import android.animation.TimeInterpolator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.net.InetAddress
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.ServiceLoader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.TintTypedArray
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.graphics.PathParser
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.lifecycle.lifecycleScope
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import com.google.common.base.Supplier
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.FunctionBase
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.TlsVersion
import org.json.JSONObject

/**
 * Subclasses supply a request, a version and three callbacks; none of the companion helpers below
 * need an instance to work.
 */
abstract class UpdateHelper {
    abstract val request: RequestSpec?
    abstract val version: Long
    abstract fun handleFailure(throwable: Throwable?)
    abstract fun handleResult(result: ResultPayload?)
    abstract fun applyState(state: StateSnapshot?)

    companion object {
        // Volatile, so a write from one thread is seen by readers on other threads;
        // clearUpdateCache resets it to null whenever no newer update is found.
        @JvmField
        @Volatile
        var cachedUpdate: Pair<Long, File>? = null

        // startUpdate checks and sets this flag, so a second call returns early for as long as it
        // stays true.
        @JvmField
        @Volatile
        var updating: Boolean = false

        // Starts true; setSuppressLayout turns it off after the first NoSuchMethodError on
        // releases below 29, so later calls stop trying the method.
        @JvmField
        var canSuppressLayout: Boolean = true

        @JvmField
        val NONE: Int = 0

        // Shared zero-length array that collectionToArray returns for empty input instead of
        // allocating a new one each time.
        @JvmField
        val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

        // Each symbol is a distinct instance, so it equals only itself by reference; toString
        // prints the name in angle brackets, for example <COMPLETING_ALREADY>.
        @JvmField
        val COMPLETING_ALREADY = NamedSymbol("COMPLETING_ALREADY", 3)

        @JvmField
        val COMPLETING_WAITING_CHILDREN = NamedSymbol("COMPLETING_WAITING_CHILDREN", 3)

        @JvmField
        val COMPLETING_RETRY = NamedSymbol("COMPLETING_RETRY", 3)

        @JvmField
        val TOO_LATE_TO_CANCEL = NamedSymbol("TOO_LATE_TO_CANCEL", 3)

        @JvmField
        val SEALED = NamedSymbol("SEALED", 3)

        // Two shared instances that differ only in isActive, so callers can pick the inactive or
        // the active empty state without allocating.
        @JvmField
        val EMPTY_NEW = EmptyJobState(false)

        @JvmField
        val EMPTY_ACTIVE = EmptyJobState(true)

        /** Installed version code of this app, or 0 when it cannot be read. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun installedVersionCode(context: Context): Long {
            // From API 28 it reads longVersionCode, the full 64-bit code; older releases only
            // offer the int versionCode, which is widened. Any failure, such as an unknown
            // package, yields 0.
            return runCatching {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            }.getOrDefault(0L)
        }

        /** True unless the header is a hop-by-hop header. */
        @JvmStatic
        fun isEndToEnd(name: String?): Boolean {
            // The match ignores case, so "connection" and "CONNECTION" both count as hop-by-hop. A
            // null name matches none of the eight names and therefore returns true.
            return !"Connection".equals(name, ignoreCase = true) && !"Keep-Alive".equals(name, ignoreCase = true) &&
                !"Proxy-Authenticate".equals(name, ignoreCase = true) && !"Proxy-Authorization".equals(name, ignoreCase = true) &&
                !"TE".equals(name, ignoreCase = true) && !"Trailers".equals(name, ignoreCase = true) &&
                !"Transfer-Encoding".equals(name, ignoreCase = true) && !"Upgrade".equals(name, ignoreCase = true)
        }

        @JvmStatic
        fun isLargeFontScale(context: Context): Boolean {
            // The threshold is inclusive: a font scale of 1.3 returns true, while 1.15 returns
            // false.
            return context.resources.configuration.fontScale >= 1.3f
        }

        @JvmStatic
        fun isFunctionOfArity(arity: Int, value: Any?): Boolean {
            // FunctionBase is tested first because it reports its own arity. Plain FunctionN
            // interfaces map to N, and any other Function gives -1. A non-function value is always
            // false, for example isFunctionOfArity(2, "x").
            return value is Function<*> && (
                when (value) {
                    is FunctionBase<*> -> value.arity
                    is Function0<*> -> 0
                    is Function1<*, *> -> 1
                    is Function2<*, *, *> -> 2
                    is Function3<*, *, *, *> -> 3
                    is Function4<*, *, *, *, *> -> 4
                    is Function5<*, *, *, *, *, *> -> 5
                    is Function6<*, *, *, *, *, *, *> -> 6
                    else -> -1
                }
                ) == arity
        }

        @JvmStatic
        fun isHardwareConfig(config: Bitmap.Config?): Boolean {
            // The SDK check comes first and && short-circuits, so Bitmap.Config.HARDWARE, which
            // only exists from API 26, is never read on older releases.
            return Build.VERSION.SDK_INT >= 26 && config == Bitmap.Config.HARDWARE
        }

        /** Whether [value] has the form `name(...)`. */
        @JvmStatic
        fun isFunctionCall(value: String, name: String): Boolean {
            // Only the prefix and the final parenthesis are checked. "cubic-bezier(0.4,0,0.2,1)"
            // matches name "cubic-bezier", and "path(M0 0)" matches "path"; the parentheses are
            // not checked for balance.
            return value.startsWith("$name(") && value.endsWith(")")
        }

        @JvmStatic
        fun <T> singletonListOf(element: T): List<T> {
            // The returned list cannot be changed; add or set throws
            // UnsupportedOperationException.
            return Collections.singletonList(element)
        }

        /** True when the last gate check demanded a newer version than the installed one. */
        @JvmStatic
        fun isUpdateRequired(context: Context): Boolean {
            // "min_code" is written by checkForUpdate and defaults to 0, so before any check this
            // returns false. If the installed code cannot be read (0), any stored minimum above 0
            // makes it true.
            return context.applicationContext.getSharedPreferences("app_update", Context.MODE_PRIVATE).getLong("min_code", 0L) >
                installedVersionCode(context)
        }

        @JvmStatic
        fun memoize(delegate: Supplier<Any?>): Supplier<Any?> {
            // Suppliers that already cache are returned as they are, so wrapping twice adds no
            // second cache layer. A Serializable delegate gets the serializable wrapper, and any
            // other delegate gets the plain one.
            if (delegate !is CachingSupplier && delegate !is SerializableCachingSupplier) {
                val supplier: Supplier<Any?>
                if (delegate is Serializable) {
                    supplier = SerializableCachingSupplier(delegate)
                } else {
                    // The delegate is assigned after construction. It must be set before the first
                    // get(), or the lazy value hits delegate!! and throws.
                    val caching = CachingSupplier()
                    supplier = caching
                    caching.delegate = delegate
                }
                return supplier
            }
            return delegate
        }

        /** Sends a GET to [url] and describes the outcome under [label]. */
        @JvmStatic
        fun probeEndpoint(url: String, label: String): String {
            // newBuilder shares the base client's setup, and the 8-second call timeout covers the
            // whole call, including connecting and reading. Elapsed time comes from
            // elapsedRealtime, so wall-clock changes do not affect it.
            val builder = NetworkHttpClient.client.value.newBuilder()
            builder.callTimeout(8L, TimeUnit.SECONDS)
            val client = builder.build()
            val elapsedRealtime = SystemClock.elapsedRealtime()
            return try {
                val request = Request.Builder()
                request.url(url)
                request.method("GET", null)
                // Any HTTP status counts as reachable, since only an exception counts as a
                // failure. A 404 answered in 120 ms still gives "Servidor: OK (120 ms)". use
                // closes the response and its body.
                client.newCall(request.build()).execute().use { }
                val elapsed = SystemClock.elapsedRealtime() - elapsedRealtime
                // Only the exact label "Verificação" selects that prefix; every other label is
                // reported as "Servidor".
                if (label == "Verifica\u00e7\u00e3o") {
                    "Verifica\u00e7\u00e3o: OK ($elapsed ms)"
                } else {
                    "Servidor: OK ($elapsed ms)"
                }
            } catch (e: Exception) {
                // Only the exception's class name is reported, for example "Verificação: sem
                // resposta (UnknownHostException)".
                val simpleName = e.javaClass.simpleName
                (if (label == "Verifica\u00e7\u00e3o") "Verifica\u00e7\u00e3o: sem resposta (" else "Servidor: sem resposta (") +
                    simpleName + ")"
            }
        }

        @JvmStatic
        fun resolveInteger(context: Context, attributeResId: Int, defaultValue: Int): Int {
            // Type 16 is TypedValue.TYPE_INT_DEC. A hex integer (TYPE_INT_HEX), a missing
            // attribute or any other type falls back to defaultValue.
            val value = ThemeAttrs.resolve(context, attributeResId)
            return if (value != null && value.type == 16) value.data else defaultValue
        }

        @JvmStatic
        fun resolveThemeInterpolator(context: Context, attributeResId: Int, defaultInterpolator: Interpolator): TimeInterpolator {
            val value = TypedValue()
            // An attribute that is absent from the theme gives the default interpolator.
            // resolveRefs is true, so references are followed to their final value.
            if (!context.theme.resolveAttribute(attributeResId, value, true)) {
                return defaultInterpolator
            }
            // Type 3 is TypedValue.TYPE_STRING. With references resolved, an @interpolator
            // reference also arrives as a string holding the resource's file path, with resourceId
            // set. That is why both forms pass this check.
            if (value.type != 3) {
                throw IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
            }
            val easing = "${value.string}"
            if (!isFunctionCall(easing, "cubic-bezier") && !isFunctionCall(easing, "path")) {
                // Strings that are neither cubic-bezier(...) nor path(...) are treated as an
                // interpolator resource and loaded by resourceId.
                return AnimationUtils.loadInterpolator(context, value.resourceId)
            }
            val interpolator: Interpolator
            if (isFunctionCall(easing, "cubic-bezier")) {
                // 13 is the length of "cubic-bezier(", and the final ")" is dropped.
                // "cubic-bezier(0.4,0,0.2,1)" yields ["0.4","0","0.2","1"]. dropLastWhile removes
                // trailing empty parts, so a trailing comma still leaves four.
                val parts = easing.substring(13, easing.length - 1).split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (parts.size != 4) {
                    throw IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + parts.size)
                }
                // The four values are x1, y1, x2, y2 of a cubic curve from (0,0) to (1,1).
                // controlPoint requires every value, including the y values, to lie within 0..1.
                interpolator = PathInterpolatorCompat.create(
                    controlPoint(0, parts),
                    controlPoint(1, parts),
                    controlPoint(2, parts),
                    controlPoint(3, parts),
                )
            } else {
                if (!isFunctionCall(easing, "path")) {
                    throw IllegalArgumentException("Invalid motion easing type: $easing")
                }
                // 5 is the length of "path(". The SVG data between the parentheses becomes a Path
                // through parsePathData, and a PathInterpolator follows it.
                interpolator = PathInterpolatorCompat.create(createPath(easing.substring(5, easing.length - 1)))
            }
            return interpolator
        }

        /** Collects connection, gate, server, version and play log details, reporting each line as it is found. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun runDiagnostics(context: Context, onLine: (String) -> Unit): ArrayList<String> {
            // Each line is added to the list and passed to onLine at once, so a caller can show
            // progress before the slow probes finish. The method performs blocking DNS lookups and
            // HTTP calls, so it must not run on Android's main thread, which forbids network
            // access.
            val list = ArrayList<String>()
            val store = LinkStore(context)
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            val manager = context.getSystemService("connectivity") as ConnectivityManager
            val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            val onVpn = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            // Without capabilities, or without the INTERNET capability, the line reads "sem
            // internet". Transports are tested in the order Wi-Fi, cellular, ethernet, so a
            // network reporting both Wi-Fi and cellular is shown as Wi-Fi.
            val connection = if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    "Liga\u00e7\u00e3o: Wi-Fi"
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    "Liga\u00e7\u00e3o: dados m\u00f3veis"
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    "Liga\u00e7\u00e3o: cabo de rede"
                } else {
                    "Liga\u00e7\u00e3o: outra"
                }
            } else {
                "Liga\u00e7\u00e3o: sem internet"
            }
            list.add(connection)
            onLine(connection)
            // The line reads "ligada" when the store has VPN enabled and VpnState reports
            // connected, or when the active network has any VPN transport. It reads "desligada"
            // only when neither holds.
            val vpn = if (store.isVpnEnabled() && VpnState.isConnected()) {
                "VPN da app: ligada"
            } else if (!onVpn) {
                "VPN da app: desligada"
            } else {
                "VPN da app: ligada"
            }
            list.add(vpn)
            onLine(vpn)
            // A gate URL that fails to parse, or a failure reading GateConfig, gives null. In that
            // case both the DNS line and the gate probe are skipped.
            val gateUrl = runCatching {
                val raw = GateConfig.gateUrl.trim().toString()
                try {
                    val builder = raw.toHttpUrl().newBuilder()
                    builder.build()
                } catch (e: IllegalArgumentException) {
                    null
                }
            }.getOrNull()
            if (gateUrl != null) {
                val resolved = runCatching {
                    // getAllByName blocks. An UnknownHostException or any other failure counts as
                    // a failed lookup.
                    InetAddress.getAllByName(gateUrl.host).isNotEmpty()
                }.getOrDefault(false)
                val dns = if (resolved) {
                    "DNS da verifica\u00e7\u00e3o: OK"
                } else {
                    "DNS da verifica\u00e7\u00e3o: falhou. Experimente outra rede ou o DNS privado one.one.one.one."
                }
                list.add(dns)
                onLine(dns)
                val gate = probeEndpoint(gateUrl.toString(), "Verifica\u00e7\u00e3o")
                list.add(gate)
                onLine(gate)
            }
            val server = store.serverAddress().trim().toString()
            if (server.length > 0) {
                val line = probeEndpoint(if (!server.startsWith("http", ignoreCase = true)) "http://$server" else server, "Servidor")
                list.add(line)
                onLine(line)
            }
            // Gives the same code as installedVersionCode, through PackageInfoCompat, and 0 when
            // the package cannot be read.
            val installed = runCatching {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= 28) PackageInfoCompat.getLongVersionCode(packageInfo) else packageInfo.versionCode.toLong()
            }.getOrDefault(0L)
            val installedLine = "Vers\u00e3o instalada: $installed"
            list.add(installedLine)
            onLine(installedLine)
            // checkForUpdate sets this to -1 before asking and to 0 when the gate reports no
            // update. Only a positive value, the gate's versionCode, is shown as a number; -1 and
            // 0 both read "desconhecida".
            val published = UpdateGate.publishedVersionCode
            val publishedLine = if (published > 0L) {
                "Vers\u00e3o publicada: $published"
            } else {
                "Vers\u00e3o publicada: desconhecida"
            }
            list.add(publishedLine)
            onLine(publishedLine)
            val device = "Aparelho: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
            list.add(device)
            onLine(device)
            // The file is read while holding PlayLog.lock, so the read is serialized with any
            // other block synchronized on that lock. Blank lines are dropped, and a read failure
            // gives an empty list.
            val logLines = runCatching {
                synchronized(PlayLog.lock) {
                    val file = File(context.applicationContext.filesDir, "playlog.txt")
                    if (file.exists()) {
                        file.readLines().filter { !it.isBlank() }
                    } else {
                        emptyList()
                    }
                }
            }.getOrDefault(emptyList())
            // Only the last 120 non-blank lines are reported, or all of them if there are fewer.
            // Each is prefixed with "log ".
            for (line in logLines.takeLast(120)) {
                val logLine = "log $line"
                list.add(logLine)
                onLine(logLine)
            }
            return list
        }

        /** Starts an update in the activity's scope, spinning [view] meanwhile; ignored while one is running. */
        @JvmStatic
        fun startUpdate(activity: BaseActivity, view: View?, onDone: () -> Unit) {
            // The check and set of updating are the only guard against a second start; while the
            // flag is true, later calls return without a toast or animation.
            if (updating) {
                return
            }
            updating = true
            Toast.makeText(activity, "A atualizar\u2026", Toast.LENGTH_SHORT).show()
            // 36000 degrees over 60 seconds with a linear interpolator is a steady 600 degrees per
            // second, about 100 turns. A null view skips the animation.
            view?.animate()?.rotationBy(36000.0f)?.setDuration(60000L)?.setInterpolator(LinearInterpolator())?.start()
            // lifecycleScope ties the launched coroutine to the activity's lifecycle, so it is
            // cancelled when the activity is destroyed.
            activity.lifecycleScope.launch { UpdateTask(activity, view, onDone) }
        }

        @JvmStatic
        fun saturatedCast(value: Long): Int {
            // Values outside the Int range clamp to the nearest end: 3_000_000_000 gives
            // Int.MAX_VALUE and -3_000_000_000 gives Int.MIN_VALUE.
            if (value > 2147483647L) {
                return Int.MAX_VALUE
            }
            if (value < -2147483648L) {
                return Int.MIN_VALUE
            }
            return value.toInt()
        }

        @JvmStatic
        fun smear(hashCode: Int): Int {
            // It multiplies, rotates left by 15 and multiplies again, spreading differences in the
            // low bits across the whole int. The products are taken in Long and truncated, which
            // keeps the same low 32 bits an Int multiplication would give.
            return (Integer.rotateLeft((hashCode * -862048943L).toInt(), 15) * 461845907L).toInt()
        }

        @JvmStatic
        fun smearedHash(value: Any?): Int {
            // A null value hashes as 0 before smearing.
            return smear(value?.hashCode() ?: 0)
        }

        @JvmStatic
        fun setSuppressLayout(sceneRoot: ViewGroup, suppress: Boolean) {
            // From API 29 suppressLayout is public. On older releases the call is tried, and the
            // first NoSuchMethodError turns it off for good through canSuppressLayout.
            if (Build.VERSION.SDK_INT >= 29) {
                sceneRoot.suppressLayout(suppress)
            } else if (canSuppressLayout) {
                try {
                    sceneRoot.suppressLayout(suppress)
                } catch (e: NoSuchMethodError) {
                    canSuppressLayout = false
                }
            }
        }

        @JvmStatic
        fun throwClassCast(targetType: String, value: Any?): Nothing {
            // The message names the runtime class, for example "java.lang.String cannot be cast to
            // kotlin.jvm.functions.Function2"; a null value gives "null cannot be cast to ...".
            val message = (value?.javaClass?.name ?: "null") + " cannot be cast to " + targetType
            val e = ClassCastException(message)
            // Frames up to the last one whose class name equals UpdateHelper's are removed, so the
            // trace starts at the code that made the bad cast.
            CompatUtils.sanitizeStackTrace(e, UpdateHelper::class.java.name)
            throw e
        }

        @JvmStatic
        fun toIntArray(collection: Collection<*>): IntArray {
            // An IntArrayView is copied straight from its range: start 2, end 5 copies array[2],
            // array[3] and array[4]. Any other collection is unboxed element by element.
            if (collection is IntArrayView) {
                val start = collection.start
                val end = collection.end
                return Arrays.copyOfRange(collection.array, start, end)
            }
            // Taking a snapshot array first makes the loop length match the elements actually
            // present. A null element fails at !! with NullPointerException, and a non-Number
            // fails the cast.
            val boxed = collection.toTypedArray()
            val length = boxed.size
            val result = IntArray(length)
            for (i in 0 until length) {
                val element = boxed[i]!!
                result[i] = (element as Number).toInt()
            }
            return result
        }

        @JvmStatic
        fun collectionToArray(collection: Collection<*>): Array<Any?> {
            // The array is sized from size(), but it also handles a collection that yields a
            // different number of elements while being iterated. It grows when more elements come
            // and trims when fewer do. For example, if size is 4 but six elements arrive, the
            // array grows to (4*3+1)>>>1 = 6; if only two arrive, it is cut to length 2.
            val size = collection.size
            var result = EMPTY_ARRAY
            if (size != 0) {
                val iterator = collection.iterator()
                // size() above 0 with an empty iterator returns the shared EMPTY_ARRAY.
                if (iterator.hasNext()) {
                    result = arrayOfNulls(size)
                    var index = 0
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // grow by about half, capped just below Int.MAX_VALUE
                            var newSize = (next * 3 + 1) ushr 1
                            // The doubled-and-a-half size can wrap past 32 bits. For next =
                            // 1_500_000_000, 4_500_000_001 wraps to 205_032_705 and halves to
                            // 102_516_352. That is not above next, so the size becomes
                            // 2_147_483_645. Only when next has already reached that cap is
                            // OutOfMemoryError thrown.
                            if (newSize <= next) {
                                newSize = 2147483645
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            result = Arrays.copyOf(result, next)
                            return result
                        }
                        index = next
                    }
                }
            }
            return result
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun collectionToTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            var index = 0
            if (size == 0) {
                if (array.size > 0) {
                    array[0] = null
                }
            } else {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    var result: Array<Any?> = if (size <= array.size) {
                        array
                    } else {
                        // Reflection keeps the runtime component type, so a String[] argument
                        // produces a String[] result rather than an Object[].
                        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
                    }
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // grow by about half, capped just below Int.MAX_VALUE
                            var newSize = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                newSize = 2147483645
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            // Only when no new array was needed: with a length-5 array and three
                            // elements, array[3] becomes null and the caller's array is returned.
                            // A grown array is instead trimmed to its exact count.
                            if (result === array) {
                                array[next] = null
                                return array
                            }
                            return Arrays.copyOf(result, next)
                        }
                        index = next
                    }
                }
                // size() above 0 but an iterator that yields nothing is treated like an empty
                // collection.
                if (array.size > 0) {
                    array[0] = null
                }
            }
            return array
        }

        /** Parses a decimal int, returning null on bad input or overflow. */
        @JvmStatic
        fun tryParseInt(string: String): Int? {
            // The parse accepts ASCII digits after an optional '-'. "", "-", "+5", "1a" and
            // non-ASCII digits all give null. "-2147483648" parses to Int.MIN_VALUE, while
            // "2147483648" fits in a Long but not an Int, so the final check returns null.
            val value: Long? = run parse@{
                if (string.isEmpty()) {
                    return@parse null
                }
                val start = if (string[0] == '-') 1 else 0
                if (start == string.length) {
                    return@parse null
                }
                var index = start + 1
                val first = string[start]
                // The table also gives letters the values 10 to 35, so the >= 10 test is what
                // rejects them in base 10. Any char of 0x80 or above is -1.
                val digit: Int = if (first < '\u0080') AsciiDigits.digits[first.code].toInt() else -1
                if (digit < 0 || digit >= 10) {
                    return@parse null
                }
                // accumulate negatively so Long.MIN_VALUE can be represented
                var accumulated = -digit.toLong()
                val radix = 10L
                val cap = Long.MIN_VALUE / radix
                while (index < string.length) {
                    val c = string[index]
                    index++
                    val next: Int = if (c < '\u0080') AsciiDigits.digits[c.code].toInt() else -1
                    // An accumulator below MIN_VALUE/10 would overflow when multiplied by 10, so
                    // the string is rejected before multiplying.
                    if (next < 0 || next >= 10 || accumulated < cap) {
                        return@parse null
                    }
                    val multiplied = accumulated * radix
                    // Subtracting the next digit would go below Long.MIN_VALUE, so the value is
                    // out of range.
                    if (multiplied < next.toLong() + Long.MIN_VALUE) {
                        return@parse null
                    }
                    accumulated = multiplied - next
                }
                // A leading '-' keeps the negative total. A positive total equal to Long.MIN_VALUE
                // cannot be negated and is rejected.
                if (start != 0) {
                    accumulated
                } else if (accumulated == Long.MIN_VALUE) {
                    null
                } else {
                    -accumulated
                }
            }
            // The parse runs in Long and is then narrowed; any value whose Int conversion changes
            // it gives null.
            return if (value != null && value == value.toInt().toLong()) value.toInt() else null
        }

        @JvmStatic
        fun unboxState(state: Any?): Any? {
            // Only a BoxedState with a non-null inner state is unwrapped. A box holding null is
            // returned as the box itself, and any other value is returned unchanged.
            val box = state as? BoxedState
            if (box != null) {
                val inner = box.state
                if (inner != null) {
                    return inner
                }
            }
            return state
        }

        @JvmStatic
        fun asIntList(vararg values: Int): List<Int> {
            // An empty call gives the shared empty list. Otherwise the list is a read-only view
            // whose get reads the array, without copying the values into boxed Integers up front.
            if (values.isEmpty()) {
                return Collections.emptyList()
            }
            return IntArrayView(0, values.size, values)
        }

        @JvmStatic
        fun checkFunctionArity(arity: Int, value: Any?) {
            // A null value passes. A value that is not a function of the given arity throws
            // ClassCastException, for example "... cannot be cast to
            // kotlin.jvm.functions.Function2".
            if (value != null && !isFunctionOfArity(arity, value)) {
                throwClassCast("kotlin.jvm.functions.Function$arity", value)
            }
        }

        /** Makes the list read-only; an empty list is replaced by the shared empty one. */
        @JvmStatic
        fun build(list: GrowableList): GrowableList {
            // A list with a backing list is rejected with IllegalStateException, and an already
            // read-only list fails checkIsMutable. An empty list is still marked read-only, but
            // the shared EMPTY instance is returned in its place.
            if (list.backing != null) {
                throw IllegalStateException()
            }
            list.checkIsMutable()
            list.isReadOnly = true
            return if (list.length <= 0) GrowableList.EMPTY else list
        }

        @JvmStatic
        fun canMorph(from: Array<PathNode>?, to: Array<PathNode>?): Boolean {
            // Both arrays must be non-null, have the same number of nodes, and match node by node
            // in command type and parameter count. "M0,0 L1,1" and "M2,2 L3,3" can morph; "M0,0
            // L1,1" and "M0,0 C1,1,2,2,3,3" cannot.
            if (from != null && to != null) {
                if (from.size != to.size) {
                    return false
                }
                for (i in from.indices) {
                    val node = from[i]
                    val other = to[i]
                    if (node.type != other.type || node.params.size != other.params.size) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        /**
         * Asks the update gate, trying several network routes, whether a newer build is published.
         * Returns the update when it is newer than the installed version, otherwise clears cached downloads.
         */
        @JvmStatic
        fun checkForUpdate(context: Context): AvailableUpdate? {
            // Resetting to -1 first means a failed check leaves the published version unknown, not
            // the value from an earlier run.
            UpdateGate.publishedVersionCode = -1L
            val gateUrl = runCatching {
                // A failure building the gate URL gives a null update. It is not thrown, so the
                // preferences still record min_code 0 and the download cache is cleared.
                UpdateGate.buildUrl(GateConfig.gateUrl.trim().toString(), "update")
            }.getOrNull()
            val update: UpdateInfo? = if (gateUrl == null) null else run gate@{
                // Routes are tried in this order: the default route with the flag off, the default
                // route with it on, then every non-active network with VPN, Wi-Fi, ethernet or
                // cellular transport, each with the flag on.
                val attempts = arrayListOf<Pair<Network?, Boolean>>(Pair(null, false), Pair(null, true))
                val manager = context.getSystemService("connectivity") as? ConnectivityManager
                if (manager != null) {
                    val activeNetwork = manager.activeNetwork
                    val allNetworks = manager.allNetworks
                    for (network in allNetworks) {
                        if (network != activeNetwork) {
                            val networkCapabilities = manager.getNetworkCapabilities(network)
                            if (networkCapabilities != null && (
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    )
                            ) {
                                attempts.add(Pair(network, true))
                            }
                        }
                    }
                }
                var lastError: IOException? = null
                for ((network, fallback) in attempts) {
                    val builder = gateUrl.newBuilder()
                    // A query value named "_" carries the current time in milliseconds, so each
                    // request URL differs between checks.
                    builder.addQueryParameter("_", System.currentTimeMillis().toString())
                    val url = builder.build().toString()
                    // The route and flag are set for this fetch only. The finally block clears
                    // them even when fetch throws, so later calls do not inherit the route.
                    UpdateGate.networkOverride.set(Pair(network, fallback))
                    val response = try {
                        UpdateGate.fetch(context, url, "update", "", "", null)
                    } catch (e: IOException) {
                        lastError = e
                        null
                    } finally {
                        UpdateGate.networkOverride.remove()
                    }
                    // An IOException from fetch is kept as lastError, and the next route is tried.
                    if (response == null) {
                        continue
                    }
                    // A response without a valid signature is never parsed; it becomes lastError,
                    // and the next route is tried.
                    if (!response.signatureValid) {
                        lastError = IOException("gate response without a valid signature (" + response.code + ")")
                        continue
                    }
                    // A 200 response ends the search on every path. A body that is not JSON throws
                    // JSONException out of checkForUpdate, and the preferences are then not
                    // written.
                    if (response.code == 200) {
                        val json = JSONObject(response.body as String)
                        // "update": false records 0 as the published code and remembers the route
                        // and flag that answered.
                        if (!json.optBoolean("update", false)) {
                            UpdateGate.publishedVersionCode = 0L
                            UpdateGate.selectedNetwork = network
                            UpdateGate.useFallback = fallback
                            return@gate null
                        }
                        val sha256 = json.optString("sha256").lowercase(Locale.ROOT)
                        val versionCode = json.optLong("versionCode", 0L)
                        UpdateGate.publishedVersionCode = versionCode
                        // An update needs a positive versionCode, a 64-character sha256 (the hex
                        // length of a SHA-256 digest) and a non-empty token. Otherwise null is
                        // returned, although the published code has already been recorded.
                        if (versionCode > 0L && sha256.length == 64) {
                            val token = json.optString("token")
                            if (token.length != 0) {
                                UpdateGate.selectedNetwork = network
                                UpdateGate.useFallback = fallback
                                val versionName = json.optString("versionName")
                                val notes = json.optString("notes")
                                val minVersionCode = json.optLong("minVersionCode", 0L)
                                val size = json.optLong("size", 0L)
                                return@gate UpdateInfo(versionCode, versionName, notes, minVersionCode, size, sha256, json.optString("token"))
                            }
                        }
                        return@gate null
                    }
                    // a replayed response is retried on the next route
                    if (UpdateGate.errorCode(response) != "replay") {
                        // Any non-200 error code other than "replay" stops all remaining routes
                        // and escapes checkForUpdate as an IOException.
                        throw IOException("gate: " + UpdateGate.errorCode(response))
                    }
                }
                // Reached only when every route failed or replayed. The last recorded failure is
                // thrown, or a generic IOException if none was recorded.
                throw lastError ?: IOException("gate: attempts exhausted")
            }
            // The preferences are written only when the gate step returned normally. min_code
            // becomes the update's minimum, or 0 when there is no update, which is what
            // isUpdateRequired compares against later.
            val installed = installedVersionCode(context)
            context.applicationContext.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit()
                .putLong("checked_at", System.currentTimeMillis())
                .putLong("min_code", update?.minVersionCode ?: 0L)
                .apply()
            // Only a strictly newer version is offered. An equal or older published version, or no
            // update, clears cachedUpdate and the cached files.
            if (update != null && update.versionCode > installed) {
                return AvailableUpdate(update, installed)
            }
            clearUpdateCache(context)
            return null
        }

        @JvmStatic
        fun checkParallelism(parallelism: Int) {
            // Zero or any negative level throws, so every accepted parallelism is at least 1.
            if (parallelism < 1) {
                throw IllegalArgumentException("Expected positive parallelism level, but got $parallelism")
            }
        }

        @JvmStatic
        fun checkedCast(value: Long): Int {
            val result = value.toInt()
            // The value must survive the narrowing unchanged. 2^31 narrows to -2147483648, so the
            // check fails with "Out of range: 2147483648".
            Preconditions.checkArgument(result.toLong() == value, "Out of range: %s", value)
            return result
        }

        /** Forgets the pending update and deletes downloaded update files. */
        @JvmStatic
        fun clearUpdateCache(context: Context) {
            // Both the external (or, if absent, internal) cache's "updates" folder and the
            // internal one are deleted. Each deletion is wrapped separately, so a failure in the
            // first still lets the second run.
            cachedUpdate = null
            runCatching {
                File(context.externalCacheDir ?: context.cacheDir, "updates").deleteRecursively()
            }
            runCatching {
                File(context.cacheDir, "updates").deleteRecursively()
            }
        }

        /** Combines cached and network response headers, preferring the network's end-to-end headers. */
        @JvmStatic
        fun mergeHeaders(cachedHeaders: Headers, networkHeaders: Headers): Headers {
            // A cached header survives unless it is a Warning whose value starts with "1". It also
            // needs to be a content header, a hop-by-hop header, or absent from the network
            // headers. So cached ETag "a" is dropped when the network sends ETag "b", while cached
            // Content-Type always stays.
            val builder = Headers.Builder()
            val cachedSize = cachedHeaders.size
            for (i in 0 until cachedSize) {
                val name = cachedHeaders.name(i)
                val value = cachedHeaders.value(i)
                if ((!"Warning".equals(name, ignoreCase = true) || !value.startsWith("1", ignoreCase = false)) && (
                        "Content-Length".equals(name, ignoreCase = true) ||
                            "Content-Encoding".equals(name, ignoreCase = true) ||
                            "Content-Type".equals(name, ignoreCase = true) ||
                            !isEndToEnd(name) ||
                            networkHeaders.get(name) == null
                        )
                ) {
                    builder.addUnsafeNonAscii(name, value)
                }
            }
            val networkSize = networkHeaders.size
            for (i in 0 until networkSize) {
                val name = networkHeaders.name(i)
                // Network headers add every end-to-end header except the three content headers,
                // which come only from the cache. addUnsafeNonAscii accepts values with non-ASCII
                // characters without rejecting them.
                if (!"Content-Length".equals(name, ignoreCase = true) && !"Content-Encoding".equals(name, ignoreCase = true) &&
                    !"Content-Type".equals(name, ignoreCase = true) && isEndToEnd(name)
                ) {
                    builder.addUnsafeNonAscii(name, networkHeaders.value(i))
                }
            }
            return builder.build()
        }

        @JvmStatic
        fun constrainToRange(value: Int, min: Int): Int {
            // The upper bound is fixed at 1073741823 (2^30 - 1). Value 5 with min 10 gives 10, and
            // value 2_000_000_000 with min 0 gives 1073741823.
            if (min > 1073741823) {
                throw IllegalArgumentException(Strings.lenientFormat("min (%s) must be less than or equal to max (%s)", min, 1073741823))
            }
            return Math.min(Math.max(value, min), 1073741823)
        }

        @JvmStatic
        fun copyFloats(source: FloatArray, newLength: Int): FloatArray {
            // The result is truncated or zero-padded: [1,2,3] with length 5 gives [1,2,3,0,0], and
            // with length 2 gives [1,2].
            if (newLength < 0) {
                throw IllegalArgumentException()
            }
            val length = source.size
            if (length < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            val count = Math.min(newLength, length)
            val result = FloatArray(newLength)
            System.arraycopy(source, 0, result, 0, count)
            return result
        }

        /** Splits SVG path data into command nodes with their numeric parameters. */
        @JvmStatic
        fun parsePathData(pathData: String): Array<PathNode> {
            // Commands begin at letters. (c-'Z')*(c-'A') <= 0 holds only for c in 'A'..'Z', and
            // likewise for lowercase, with e and E excluded as exponents. For "M0,0L10,5z" the
            // nodes are M[0,0], L[10,5] and a final z.
            val list = ArrayList<PathNode>()
            var start = 0
            var end = 1
            while (end < pathData.length) {
                while (end < pathData.length) {
                    val c = pathData[end]
                    if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E') {
                        break
                    }
                    end++
                }
                val command = pathData.substring(start, end).trim { it <= ' ' }
                if (command.isNotEmpty()) {
                    val values: FloatArray
                    if (command[0] != 'z' && command[0] != 'Z') {
                        try {
                            // A command of n characters cannot hold more than n numbers, so this
                            // array always has room; copyFloats trims it to count.
                            val results = FloatArray(command.length)
                            val length = command.length
                            var count = 0
                            var startPosition = 1
                            // Position 0 holds the command letter, so numbers start at 1. A space,
                            // a comma, a '-' that is neither first nor after an exponent, or a
                            // second '.' ends a number. "L10-5" gives 10 and -5, ".5.5" gives 0.5
                            // twice, and "1e-3" stays one number.
                            while (startPosition < length) {
                                var previousIsExponent = false
                                var seenDot = false
                                var foundSeparator = false
                                var endWithNegativeOrDot = false
                                var current = startPosition
                                while (current < command.length) {
                                    val ch = command[current]
                                    if (ch != ' ') {
                                        if (ch != 'E' && ch != 'e') {
                                            when (ch) {
                                                ',' -> {
                                                    previousIsExponent = false
                                                    foundSeparator = true
                                                }
                                                '-' -> {
                                                    if (current != startPosition && !previousIsExponent) {
                                                        previousIsExponent = false
                                                        foundSeparator = true
                                                        endWithNegativeOrDot = true
                                                    } else {
                                                        previousIsExponent = false
                                                    }
                                                }
                                                '.' -> {
                                                    if (!seenDot) {
                                                        previousIsExponent = false
                                                        seenDot = true
                                                    } else {
                                                        previousIsExponent = false
                                                        foundSeparator = true
                                                        endWithNegativeOrDot = true
                                                    }
                                                }
                                                else -> previousIsExponent = false
                                            }
                                        } else {
                                            previousIsExponent = true
                                        }
                                    } else {
                                        previousIsExponent = false
                                        foundSeparator = true
                                    }
                                    if (foundSeparator) {
                                        break
                                    }
                                    current++
                                }
                                if (startPosition < current) {
                                    results[count] = command.substring(startPosition, current).toFloat()
                                    count++
                                }
                                // a '-' or second '.' starts the next number, so it is not skipped
                                startPosition = if (endWithNegativeOrDot) current else current + 1
                            }
                            values = copyFloats(results, count)
                        } catch (e: NumberFormatException) {
                            // The failing command text is added to the message, so the cause names
                            // the exact fragment, for example "L1,x".
                            throw RuntimeException("error in parsing \"$command\"", e)
                        }
                    } else {
                        // z and Z close the path and take no parameters.
                        values = FloatArray(0)
                    }
                    list.add(PathNode(command[0], values))
                }
                start = end
                end++
            }
            // A single trailing command letter, such as the final z, is left over by the loop and
            // added here. A trailing command with numbers was already added inside the loop.
            if (end - start == 1 && start < pathData.length) {
                list.add(PathNode(pathData[start], FloatArray(0)))
            }
            return list.toTypedArray()
        }

        @JvmStatic
        fun createPath(pathData: String): Path {
            val path = Path()
            // Parsing runs outside the try, so errors from parsePathData arrive as they are; only
            // errors while building the path are wrapped with the full path data.
            val nodes = parsePathData(pathData)
            try {
                PathNode.nodesToPath(nodes, path)
                return path
            } catch (e: RuntimeException) {
                throw RuntimeException("Error in parsing $pathData", e)
            }
        }

        @JvmStatic
        fun copyPathData(source: Array<PathNode>): Array<PathNode> {
            // Each node's parameters are copied too, so editing the copy never changes the source
            // nodes.
            return Array(source.size) { PathNode(source[it]) }
        }

        /** Emits every element of the producer's channel; when [consume] is set the channel is cancelled afterwards. */
        @JvmStatic
        suspend fun emitAllFromChannel(collector: FlowCollector<Any?>, producer: ProducerJob, consume: Boolean) {
            // hasNext suspends and stores the element in receiveResult. The element is taken and
            // the slot reset to NO_RECEIVE_RESULT, so the same element is never emitted twice. A
            // CHANNEL_CLOSED result throws the channel's close cause, or
            // ClosedReceiveChannelException when there is none.
            val receiver: ReceiveChannel<Any?> = producer
            var failure: Throwable? = null
            try {
                val iterator = producer.channel.iterator()
                while (iterator.hasNext()) {
                    val element = iterator.receiveResult
                    if (element === ChannelSentinels.NO_RECEIVE_RESULT) {
                        throw IllegalStateException("`hasNext()` has not been invoked")
                    }
                    iterator.receiveResult = ChannelSentinels.NO_RECEIVE_RESULT
                    if (element === ChannelSentinels.CHANNEL_CLOSED) {
                        throw iterator.channel.closeCause() ?: ClosedReceiveChannelException("Channel was closed")
                    }
                    collector.emit(element)
                }
            } catch (e: Throwable) {
                failure = e
                throw e
            } finally {
                // Normal completion cancels with no cause. A CancellationException is passed as it
                // is, and any other failure is wrapped in one with the failure as its cause. With
                // consume false the channel is left open.
                if (consume) {
                    receiver.cancel(
                        failure?.let {
                            it as? CancellationException
                                ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(it) }
                        },
                    )
                }
            }
        }

        @JvmStatic
        fun tlsVersionFromJavaName(javaName: String): TlsVersion {
            // The names must match exactly, including case. "TLSv1" maps to TLS_1_0, while
            // "TLSv1.0" or "tlsv1.2" throws IllegalArgumentException.
            return when (javaName) {
                "TLSv1.3" -> TlsVersion.TLS_1_3
                "TLSv1.2" -> TlsVersion.TLS_1_2
                "TLSv1.1" -> TlsVersion.TLS_1_1
                "TLSv1" -> TlsVersion.TLS_1_0
                "SSLv3" -> TlsVersion.SSL_3_0
                else -> throw IllegalArgumentException("Unexpected TLS version: $javaName")
            }
        }

        /** Reads a big-endian int from the first four bytes. */
        @JvmStatic
        fun intFromBytes(bytes: ByteArray): Int {
            val length = bytes.size
            if (bytes.size < 4) {
                throw IllegalArgumentException(Strings.lenientFormat("array too small: %s < %s", length, 4))
            }
            // Bytes after the fourth are ignored. [1,2,3,4] gives 0x01020304 = 16909060. bytes[0]
            // needs no mask, because shl 24 pushes its sign bits out: [-1,0,0,0] gives -16777216.
            return (bytes[3].toInt() and 0xff) or
                ((bytes[2].toInt() and 0xff) shl 8) or
                (bytes[0].toInt() shl 24) or
                ((bytes[1].toInt() and 0xff) shl 16)
        }

        @JvmStatic
        fun allocationByteCountCompat(bitmap: Bitmap): Int {
            // A recycled bitmap throws IllegalStateException, with its size and config in the
            // message.
            check(!bitmap.isRecycled) {
                "Cannot obtain size for recycled bitmap: " + bitmap + " [" + bitmap.width + " x " +
                    bitmap.height + "] + " + bitmap.config
            }
            return try {
                bitmap.allocationByteCount
            } catch (e: Exception) {
                // If the platform call fails, the size is estimated from width, height and bytes
                // per pixel. A 100×50 RGB_565 bitmap gives 5000×2 = 10000 bytes. A null or
                // unlisted config counts as 4 bytes.
                val pixels = bitmap.height * bitmap.width
                val config = bitmap.config
                val bytesPerPixel = if (config == Bitmap.Config.ALPHA_8) {
                    1
                } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
                    2
                } else if (Build.VERSION.SDK_INT >= 26 && config == Bitmap.Config.RGBA_F16) {
                    8
                } else {
                    4
                }
                pixels * bytesPerPixel
            }
        }

        @JvmStatic
        fun colorStateListFromTinted(context: Context, attributes: TintTypedArray, index: Int): ColorStateList? {
            // A resource reference is loaded through AppCompatResources first. An inline value
            // with no resource id, such as a literal color, or a failed lookup falls back to the
            // array's own getColorStateList.
            val array = attributes.wrappedTypeArray as TypedArray
            if (array.hasValue(index)) {
                val resourceId = array.getResourceId(index, 0)
                if (resourceId != 0) {
                    val list = AppCompatResources.getColorStateList(context, resourceId)
                    if (list != null) {
                        return list
                    }
                }
            }
            return attributes.getColorStateList(index)
        }

        @JvmStatic
        fun colorStateList(context: Context, array: TypedArray, index: Int): ColorStateList? {
            if (array.hasValue(index)) {
                val resourceId = array.getResourceId(index, 0)
                if (resourceId != 0) {
                    val list = AppCompatResources.getColorStateList(context, resourceId)
                    if (list != null) {
                        return list
                    }
                }
            }
            return array.getColorStateList(index)
        }

        // Uses the same lookup order as the color helpers: AppCompatResources for a referenced
        // resource, then the array's own getDrawable for inline values or failed lookups.
        @JvmStatic
        fun drawable(context: Context, array: TypedArray, index: Int): Drawable? {
            if (array.hasValue(index)) {
                val resourceId = array.getResourceId(index, 0)
                if (resourceId != 0) {
                    val drawable = AppCompatResources.getDrawable(context, resourceId)
                    if (drawable != null) {
                        return drawable
                    }
                }
            }
            return array.getDrawable(index)
        }

        @JvmStatic
        fun controlPoint(index: Int, parts: Array<String>): Float {
            // A value that is not a number throws NumberFormatException. The range is inclusive:
            // "0" and "1" pass, while "1.2" or "-0.1" throw.
            val value = parts[index].toFloat()
            if (value < 0.0f || value > 1.0f) {
                throw IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: $value")
            }
            return value
        }

        /** Passes the exception to every registered handler, then to the thread's uncaught exception handler. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun handleUncaught(context: CoroutineContext, exception: Throwable) {
            // Handlers run in list order. When one throws, the failure goes to the current
            // thread's uncaught handler and the loop continues. A handler that rethrows the same
            // exception is reported as that exception; any other failure is wrapped with the
            // original added as suppressed.
            for (handler in ExceptionHandlers.all as List<CoroutineExceptionHandler>) {
                try {
                    handler.handleException(context, exception)
                } catch (t: Throwable) {
                    val reported = if (exception === t) {
                        exception
                    } else {
                        RuntimeException("Exception while trying to handle coroutine exception", t).also {
                            it.addSuppressed(exception)
                        }
                    }
                    val thread = Thread.currentThread()
                    thread.uncaughtExceptionHandler.uncaughtException(thread, reported)
                }
            }
            try {
                // The coroutine context is attached as a suppressed exception so the report shows
                // where the failure happened. addSuppressed can itself throw, for example when
                // suppression is disabled, so that error is ignored.
                exception.addSuppressed(DiagnosticContextException(context))
            } catch (ignored: Throwable) {
            }
            val thread = Thread.currentThread()
            // The original exception always reaches the thread's uncaught handler once, after all
            // registered handlers. Thread.getUncaughtExceptionHandler falls back to the thread
            // group when none is set.
            thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
        }

        @JvmStatic
        fun indexOf(target: Int, start: Int, end: Int, array: IntArray): Int {
            // The search covers the half-open range start until end and returns the first match.
            // Target 7 in [3,7,7] over 0 until 3 gives 1, and start >= end gives -1.
            for (i in start until end) {
                if (array[i] == target) {
                    return i
                }
            }
            return -1
        }
    }
}

/*
 * The types of UpdateHelper's abstract members. Nothing in the app extends UpdateHelper (its
 * companion is what the app calls), so they carry no members.
 */
interface RequestSpec
interface ResultPayload
interface StateSnapshot

/*
 * These stand in for library internals that the companion's copies read and no public API
 * exposes: kotlinx.coroutines' Symbol (NamedSymbol), Empty job state (EmptyJobState),
 * IncompleteStateBox (BoxedState), producer coroutine with its buffered channel, whose iterator
 * keeps what hasNext() received in receiveResult until it is taken (ProducerJob, ProducerChannel,
 * ChannelSentinels), platform exception handlers and DiagnosticCoroutineContextException; Guava's
 * private memoizing suppliers, ASCII digit table and Ints.asList view; Kotlin's internal
 * ListBuilder (GrowableList) and Intrinsics.sanitizeStackTrace (CompatUtils); Material's
 * restricted theme attribute lookup (ThemeAttrs); and androidx.core's PathDataNode, whose
 * constructors are package-private in core 1.12 (PathNode).
 */
class NamedSymbol(@JvmField val symbol: String, @JvmField val kind: Int) {
    /**
     * Symbols print in angle brackets, for example "<CLOSED>" for CHANNEL_CLOSED.
     */
    override fun toString(): String = "<$symbol>"
}

class EmptyJobState(@JvmField val isActive: Boolean)

class BoxedState(@JvmField val state: Any?)

/**
 * Being a ReceiveChannel itself lets emitAllFromChannel cancel the producer directly, while
 * iteration goes through channel.
 */
interface ProducerJob : ReceiveChannel<Any?> {
    val channel: ProducerChannel
}

interface ProducerChannel {
    fun iterator(): ProducerChannelIterator
    fun closeCause(): Throwable?
}

interface ProducerChannelIterator {
    /**
     * Holds what the last hasNext received until the caller takes it. emitAllFromChannel reads it
     * and puts NO_RECEIVE_RESULT back.
     */
    var receiveResult: Any?
    val channel: ProducerChannel
    suspend fun hasNext(): Boolean
}

/**
 * The sentinels are compared by reference, so they never clash with real channel elements of equal
 * content.
 */
object ChannelSentinels {
    @JvmField val NO_RECEIVE_RESULT = NamedSymbol("NO_RECEIVE_RESULT", 3)
    @JvmField val CHANNEL_CLOSED = NamedSymbol("CLOSED", 3)
}

object ExceptionHandlers {
    /**
     * Loaded once when the object is first used. Every CoroutineExceptionHandler registered as a
     * service for this class loader is included, and the list is empty when none is registered.
     */
    @JvmField val all: List<CoroutineExceptionHandler> =
        ServiceLoader.load(CoroutineExceptionHandler::class.java, CoroutineExceptionHandler::class.java.classLoader).toList()
}

/**
 * The message is the coroutine context's string form, so the suppressed entry shows the job and
 * dispatcher of the failing coroutine.
 */
class DiagnosticContextException(context: CoroutineContext) : RuntimeException(context.toString())

class CachingSupplier : Supplier<Any?> {
    @JvmField var delegate: Supplier<Any?>? = null
    /**
     * Kotlin's default lazy is synchronized, so the delegate runs at most once across threads. If
     * it throws, nothing is cached and the next get tries again.
     */
    private val value by lazy { delegate!!.get() }
    override fun get(): Any? = value
}

class SerializableCachingSupplier(@JvmField val delegate: Supplier<Any?>) : Supplier<Any?>, Serializable {
    /**
     * Same caching as CachingSupplier, but the delegate is required at construction and the
     * wrapper can be serialized.
     */
    private val value by lazy { delegate.get() }
    override fun get(): Any? = value
}

object AsciiDigits {
    // The value of each ASCII digit and letter (a and A are 10, z and Z 35); -1 for the rest.
    @JvmField val digits = ByteArray(128) {
        when (it.toChar()) {
            in '0'..'9' -> it - '0'.code
            in 'a'..'z' -> it - 'a'.code + 10
            in 'A'..'Z' -> it - 'A'.code + 10
            else -> -1
        }.toByte()
    }
}

class IntArrayView(@JvmField val start: Int, @JvmField val end: Int, @JvmField val array: IntArray) : AbstractList<Int>() {
    /**
     * The view covers array[start] up to but not including array[end]: start 2, end 5 gives three
     * elements.
     */
    override val size: Int get() = end - start
    override fun get(index: Int): Int = array[start + index]
}

class GrowableList {
    /**
     * A non-null backing marks the list as a view over another list, which build refuses to
     * finish.
     */
    @JvmField var backing: GrowableList? = null
    /**
     * Once true, checkIsMutable throws UnsupportedOperationException, so build cannot be applied
     * twice to the same list.
     */
    @JvmField var isReadOnly = false
    @JvmField var length = 0

    fun checkIsMutable() {
        if (isReadOnly) throw UnsupportedOperationException()
    }

    companion object {
        /**
         * Shared read-only instance that build returns for every empty list.
         */
        @JvmField val EMPTY = GrowableList().apply { isReadOnly = true }
    }
}

object CompatUtils {
    // Drops the stack frames up to the last one of className, so the trace starts at its caller.
    @JvmStatic
    fun sanitizeStackTrace(e: Throwable, className: String) {
        val trace = e.stackTrace
        // If no frame belongs to className, indexOfLast gives -1, so the range starts at 0 and the
        // trace is kept whole.
        e.stackTrace = trace.copyOfRange(trace.indexOfLast { it.className == className } + 1, trace.size)
    }
}

object ThemeAttrs {
    /**
     * Returns null when the theme lacks the attribute, instead of an empty TypedValue.
     */
    @JvmStatic
    fun resolve(context: Context, attributeResId: Int): TypedValue? =
        TypedValue().takeIf { context.theme.resolveAttribute(attributeResId, it, true) }
}

class PathNode(@JvmField val type: Char, @JvmField val params: FloatArray) {
    /**
     * The parameter array is copied, so the new node never shares its numbers with the original.
     */
    constructor(node: PathNode) : this(node.type, node.params.copyOf())

    companion object {
        // Writes the nodes back as path data and lets androidx.core draw them into path.
        @JvmStatic
        fun nodesToPath(nodes: Array<PathNode>, path: Path) {
            // Each node is written as its letter followed by comma-separated floats, and nodes are
            // joined by spaces. M[0,0] becomes "M0.0,0.0", and a z node becomes "z".
            path.set(PathParser.createPathFromPathData(nodes.joinToString(" ") { it.type + it.params.joinToString(",") }))
        }
    }
}
