// Stand-in for the protocol model of SSH agent forwarding: the backend asks the client's agent for identities and signatures.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

class SshAgentProxyModel {
  val enabled = Property(false)
  val requestIdentities = RdCall<RequestIdentitiesArg, List<SshKeyIdentity>>()
  val signRequest = RdCall<SignRequestArg, SignRequestResult>()
}

val IProtocol.sshAgentProxyModel: SshAgentProxyModel
  get() = getOrCreateExtension(SshAgentProxyModel::class, ::SshAgentProxyModel)

/** The backend process that asks. */
data class SshRequesterProcessInfo(val pid: Int, val executable: String?, val fullCommandLine: String, val processTree: String?)

data class RequestIdentitiesArg(val requesterProcess: SshRequesterProcessInfo)

class SignRequestArg(val keyBlob: ByteArray, val data: ByteArray, val flags: Int, val requesterProcess: SshRequesterProcessInfo)

class SshKeyIdentity(val blob: ByteArray, val comment: ByteArray?)

sealed class SignRequestResult

class FailureSignRequestResult : SignRequestResult()

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
