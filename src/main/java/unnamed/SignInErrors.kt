package unnamed

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** The sign-in service refused the login; code says why ("device_limit", "invalid_login", ...). */
class LoginRejectedException(@JvmField val code: String) : Exception("login refused: $code")

/** The sign-in service refused to remove a device ("removal_limit", "removal_disabled", ...). */
class DeviceRemovalException(@JvmField val code: String) : Exception("removal refused: $code")

/** target (what was being reached, as the message names it) could not be reached; detail is the low-level reason. */
class ConnectionException(@JvmField val target: String, @JvmField val detail: String, cause: Throwable) : IOException("$target: $detail", cause)

object LoginErrors {
    fun messageFor(code: String): String = when (code) {
        "device_limit" -> "Limite de dispositivos atingido."
        "invalid_login" -> "Utilizador ou palavra-passe inválidos."
        else -> "Acesso recusado ($code)."
    }
}

object ConnectionErrors {
    /** What most likely went wrong: no network at all, a name that does not resolve, no answer, or a refusal. */
    fun diagnose(context: Context, error: ConnectionException): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return when {
            manager != null && manager.activeNetwork == null -> "O aparelho não tem ligação à rede."
            error.cause is UnknownHostException -> "O endereço não foi encontrado."
            error.cause is SocketTimeoutException -> "Não respondeu a tempo."
            error.cause is ConnectException -> "A ligação foi recusada."
            else -> "A ligação falhou."
        }
    }

    fun describe(context: Context, target: String, diagnosis: String, detail: String): String =
        "Não foi possível contactar $target. $diagnosis" + if (detail.isBlank()) "" else " ($detail)"
}
