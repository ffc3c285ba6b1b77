/*
 * Publishes the host certificate fingerprint as the session fingerprint and then hands the
 * fingerprint manager a supplier of timestamp-refreshed copies for its time updates.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.platform.split.connection.base.SelfSignedCertificate
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.codeWithMe.fingerprint.HostFingerprint
import com.jetbrains.rdserver.connection.remoteDevHostCertificate
import kotlinx.coroutines.CoroutineScope

internal class UnattendedModeManagerImplInitUnattendedModeClosure4 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val hostCertificateValue = remoteDevHostCertificate.value

    @Suppress("TransitiveDependencyUsageIsProhibited")
    val currentHostCertificateFingerprint = (hostCertificateValue as SelfSignedCertificate.SelfSignedCertificateData).fingerprint
    val currentHostFingerprint = HostFingerprint(currentHostCertificateFingerprint)

    val fingerprintJsonManager = FingerprintJsonManager()
    // Written once before updates start, so a fingerprint exists even before the first refresh.
    fingerprintJsonManager.writeSessionFingerprint(currentHostFingerprint)

    // Each call returns the same fingerprint with only the timestamp set to the current time.
    val provider = {
      val newTimestamp = System.currentTimeMillis()
      currentHostFingerprint.copy(timestamp = newTimestamp)
    }
    fingerprintJsonManager.startFingerprintTimeUpdates(provider)
  }
}
