/*
 * Serves SSH agent requests through a jsch agent proxy. Listing identities maps each proxy
 * identity's blob and comment to the model type. Signing builds an SSH_AGENTC_SIGN_REQUEST
 * message, frames it with a length prefix and sends it through the connector, then reads the
 * signature from the reply. Connector exceptions and unexpected reply codes are logged and
 * returned as a failure result instead of being thrown.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.util.ArrayUtil
import com.jcraft.jsch.agentproxy.AgentProxy
import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Buffer
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import fleet.util.logging.KLoggers
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal class SshAgentConnectionOverProxy(private val agentProxy: AgentProxy) : SshAgentConnection {
  override fun requestIdentities(request: RequestIdentitiesArg): List<SshKeyIdentity> =
    agentProxy.identities.map {
      SshKeyIdentity(it.blob, it.comment)
    }

  override fun sign(request: SignRequestArg): SignRequestResult {
    val connector = agentProxy.connector
    val outStream = ByteArrayOutputStream()
    val dataOutputStream = DataOutputStream(outStream)

    // The body is the command byte, then key blob and data, each as a 4-byte big-endian length
    // followed by its bytes, then flags as a 4-byte int.
    dataOutputStream.apply {
      writeByte(SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value)
      writeInt(request.keyBlob.size)
      write(request.keyBlob)
      writeInt(request.data.size)
      write(request.data)
      writeInt(request.flags.toInt())
    }

    val dataToWrite = outStream.toByteArray()

    val buffer = Buffer()
    // Frame length covers only the body: a 32-byte key and 10-byte data give 1+4+32+4+10+4 = 55.
    buffer.putInt(dataToWrite.size)
    buffer.putByte(dataToWrite)

    try {
      // The reply is read back from this same buffer afterwards.
      connector.query(buffer)
    }
    catch (e: AgentProxyException) {
      KLoggers.logger(SshAgentConnectionOverProxy::class).warn(e)
      return FailureSignRequestResult()
    }

    val replyCode = buffer.byte
    if (replyCode != SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value) {
      // Check whether the reply repeats our request after the 4-byte length prefix
      val replyIsEcho = ArrayUtil.startsWith(buffer.buffer, 4, dataToWrite)
      KLoggers.logger(SshAgentConnectionOverProxy::class).warn("Unexpected reply code $replyCode from ssh-agent.${if (replyIsEcho) " Received echo." else ""}")
      return FailureSignRequestResult()
    }

    // The signature is read as a length-prefixed string.
    val signResult = buffer.string

    return SuccessSignRequestResult(signResult)
  }
}
