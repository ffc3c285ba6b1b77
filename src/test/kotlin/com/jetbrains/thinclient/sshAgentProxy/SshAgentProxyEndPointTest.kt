/*
 * Checks how the SSH agent proxy answers the backend's identity and sign requests. It runs a small
 * agent on a Unix domain socket in a temporary directory and points the client to it through a
 * system property. Each request passes the user's choice, taken from the queued dialog answers,
 * and the forwarding settings before it reaches the agent. The tests prove that a dialog was
 * skipped by checking that a queued answer is still there afterwards.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.openapi.ui.DialogAnswer
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.codeWithMe.model.sshAgentProxyModel
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.sshAgentProxy.state.AuthDialogState
import com.jetbrains.thinclient.sshAgentProxy.state.SshAgentForwardingSettings
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import kotlin.concurrent.thread

class SshAgentProxyEndPointTest {
  /**
   * A length-prefixed key type string followed by three bytes, returned as the agent's only key
   * and used as the key to sign with.
   */
  private val keyBlob = byteArrayOf(0, 0, 0, 7) + "ssh-rsa".toByteArray() + byteArrayOf(1, 2, 3)

  /** The test's SSH agent: it holds one key and signs with it, unless told to fail. */
  private val socketPath = Files.createTempDirectory("agent").resolve("agent.sock")
  /**
   * Closing this channel in stop() makes the accept loop below end.
   */
  private val agent = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply { bind(UnixDomainSocketAddress.of(socketPath)) }

  /**
   * Written by the test thread and read by the agent's connection threads.
   */
  @Volatile
  private var signs = true

  /**
   * Each connection gets its own daemon thread, so no agent thread keeps the test process alive.
   */
  init {
    thread(isDaemon = true) {
      while (true) {
        val channel = try { agent.accept() } catch (_: IOException) { break }
        thread(isDaemon = true) {
          channel.use {
            val input = DataInputStream(Channels.newInputStream(it))
            val output = DataOutputStream(Channels.newOutputStream(it))
            while (true) {
              // Each message is a four-byte length followed by that many bytes. A read failure or
              // end of stream closes the connection.
              val request = try { ByteArray(input.readInt()).also(input::readFully) } catch (_: IOException) { break }
              val reply = java.io.ByteArrayOutputStream()
              DataOutputStream(reply).apply {
                // Type 11 gets one key with the comment "test key". Type 13 gets the fixed
                // signature 9, 8, 7, 6 while signs is true. Any other type, and a refused sign,
                // gets the single byte 5.
                when (request[0].toInt()) {
                  11 -> { writeByte(12); writeInt(1); writeInt(keyBlob.size); write(keyBlob); writeInt(8); write("test key".toByteArray()) }
                  13 -> if (signs) { writeByte(14); writeInt(4); write(byteArrayOf(9, 8, 7, 6)) } else writeByte(5)
                  else -> writeByte(5)
                }
              }
              // Replies use the same length-prefixed framing as requests.
              output.writeInt(reply.size())
              output.write(reply.toByteArray())
              output.flush()
            }
          }
        }
      }
    }
    // Points the client at this agent and clears answers that other tests left behind.
    System.setProperty("standin.ssh.auth.sock", socketPath.toString())
    Messages.answers.clear()
  }

  private val client = TestClient()
  private val model get() = client.backend.protocol.sshAgentProxyModel
  private val process = SshRequesterProcessInfo(4242, "/usr/bin/git", "git fetch origin", null)

  @AfterEach
  fun stop() {
    agent.close()
    client.stop()
  }

  /**
   * Waits for the call's result and takes the success value. Any other result fails the cast.
   */
  private fun <TReq, TRes> IRdCall<TReq, TRes>.call(request: TReq): TRes {
    val result = start(Lifetime.Eternal, request).result
    return (waitFor { result.valueOrNull } as RdTaskResult.Success).value
  }

  private fun identities(): List<SshKeyIdentity> = model.requestIdentities.call(RequestIdentitiesArg(process))

  /** The user chose "pass the request to my agent" the last time they were asked. */
  private fun lastChoseLocalAgent() {
    // Stored as the last dialog state, so the request goes to the local agent.
    SshAgentForwardingSettings.getInstance().lastDialogAuthState = AuthDialogState().apply { connectionParams.forwardingType = ForwardingType.LocalAgent }
  }

  @Test
  fun `allowed for the session, later requests are answered without asking again`() {
    client.project()
    lastChoseLocalAgent()
    Messages.answers.add(DialogAnswer("Allow"))
    // This first request uses up the Allow answer.
    identities()
    Messages.answers.add(DialogAnswer("Deny"))
    assertEquals(1, identities().size)
    // The Deny answer is still queued, which shows the second request did not ask again.
    assertEquals("Deny", Messages.answers.poll()?.choice)
  }

  @Test
  fun `a denied request or disabled forwarding gives the backend no keys`() {
    client.project()
    lastChoseLocalAgent()
    Messages.answers.add(DialogAnswer("Deny"))
    assertEquals(emptyList<SshKeyIdentity>(), identities())
    // A denial keeps no parameters for the session.
    assertEquals(null, SshAgentForwardingSettings.getInstance().currentSessionParams)

    SshAgentForwardingSettings.getInstance().forwardingEnabled = false
    assertFalse(client.onEdt { model.enabled.value })
    Messages.answers.add(DialogAnswer("Allow"))
    assertEquals(emptyList<SshKeyIdentity>(), identities())
    // The Allow answer is never used, because with forwarding disabled no dialog is shown.
    assertEquals("Allow", Messages.answers.poll()?.choice)
  }

  @Test
  fun `a sign request is answered with the agent's signature, or a failure when the agent refuses`() {
    client.project()
    lastChoseLocalAgent()
    Messages.answers.add(DialogAnswer("Allow"))
    val request = SignRequestArg(keyBlob, "data".toByteArray(), 0, process)
    val signed = model.signRequest.call(request) as SuccessSignRequestResult
    assertArrayEquals(byteArrayOf(9, 8, 7, 6), signed.signature)
    signs = false
    assertTrue(model.signRequest.call(request) is FailureSignRequestResult)
  }
}
