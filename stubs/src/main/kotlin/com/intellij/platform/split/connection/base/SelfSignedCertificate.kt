// Stand-in for the split-mode connection's self-signed certificates: a fresh key pair whose public
// key's SHA-256 digest is the fingerprint, with the product info the certificate carries.
package com.intellij.platform.split.connection.base

import java.security.KeyPairGenerator
import java.security.MessageDigest

object SelfSignedCertificate {
  /** Which features the certificate's product allows, as bits. */
  class ProductInfo(vararg bits: Int) {
    private val set = bits.toSet()

    fun isSet(bit: Int): Boolean = bit in set
  }

  interface CertificateData {
    val fingerprint: String
  }

  class SelfSignedCertificateData(override val fingerprint: String, val productInfo: ProductInfo?) : CertificateData

  fun generate(productInfo: ProductInfo?): SelfSignedCertificateData {
    val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val digest = MessageDigest.getInstance("SHA-256").digest(keyPair.public.encoded)
    return SelfSignedCertificateData(digest.joinToString("") { "%02x".format(it) }, productInfo)
  }
}
