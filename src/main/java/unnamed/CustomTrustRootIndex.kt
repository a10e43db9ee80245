/*
 * Adapts an X509TrustManager to OkHttp's TrustRootIndex by calling a reflected Method on it to
 * find the trust anchor that issued and signed a certificate. Equality and hashing use both the
 * trust manager and the Method, so two indexes built from the same pair compare equal.
 */
package unnamed

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.TrustRootIndex

class CustomTrustRootIndex(private val trustManager: X509TrustManager, private val findByIssuerAndSignatureMethod: Method) : TrustRootIndex {
     override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
        try {
            // The certificate is the only argument, and the anchor's trusted certificate is the
            // result.
            val trustAnchor = findByIssuerAndSignatureMethod.invoke(trustManager, cert) as TrustAnchor
            return trustAnchor.trustedCert
        } catch (e: IllegalAccessException) {
            throw AssertionError("unable to get issues and signature", e)
        } catch (e: InvocationTargetException) {
            return null
        }
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj !is CustomTrustRootIndex) return false
        if (trustManager != obj.trustManager) return false
        if (findByIssuerAndSignatureMethod != obj.findByIssuerAndSignatureMethod) return false
        return true
    }

    override fun hashCode(): Int {
        val result = trustManager.hashCode()
        // Combines the two hashes with the usual 31 multiplier, matching the fields equals
        // compares.
        return 31 * result + findByIssuerAndSignatureMethod.hashCode()
    }

    override fun toString() = "CustomTrustRootIndex(trustManager=$trustManager, findByIssuerAndSignatureMethod=$findByIssuerAndSignatureMethod)"
}
