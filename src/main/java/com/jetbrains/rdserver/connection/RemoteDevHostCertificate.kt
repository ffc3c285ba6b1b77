package com.jetbrains.rdserver.connection

import com.intellij.platform.split.connection.base.SelfSignedCertificate

/**
 * Bit of the certificate's product info that tells the host lets a controller in.
 */
private const val CONTROLLER_ALLOWED_BIT = 1

/**
 * The certificate this host shows to the clients that connect to it as a remote development host,
 * made once, on first use; clients check its fingerprint against the one in the join link.
 */
val remoteDevHostCertificate: Lazy<SelfSignedCertificate.CertificateData> = lazy {
  // lazy generates the certificate once, on first access, and shares it across threads.
  SelfSignedCertificate.generate(SelfSignedCertificate.ProductInfo(CONTROLLER_ALLOWED_BIT))
}
