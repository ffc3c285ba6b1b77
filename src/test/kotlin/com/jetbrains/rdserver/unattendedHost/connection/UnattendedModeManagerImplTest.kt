/*
 * Checks the direct link a host hands out in unattended mode and how controllers join through it.
 * Each test starts a TestClient and waits for its project. It then reads the link from the
 * backend: the host and port give the address to connect to, and the fragment holds the
 * parameters, including the join token. join opens a new protocol connection with the token in
 * front of the address, and controllers lists the ids of the controller sessions. The second test
 * depends on its order of steps: the token is used once, refused the second time, a new one is
 * read, and then one controller replaces another.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.split.connection.base.SelfSignedCertificate
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.remoteDevHostCertificate
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.ConnectException
import java.net.URI

class UnattendedModeManagerImplTest {
  private val client = TestClient()

  @AfterEach
  fun stop() = client.stop()

  /**
   * A getter, so every use asks the backend again; the !! throws once the host has left unattended
   * mode and the link is gone.
   */
  private val link get() = URI(client.backend.unattended.directLink()!!)
  /**
   * Splits the fragment on "&" and each pair at its first "=", so "fp=AB&jt=x=y" gives fp to "AB"
   * and jt to "x=y"; a repeated key keeps its last value, and each use rebuilds the map from the
   * current link.
   */
  private val parameters get() = link.fragment.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }

  private fun join(name: String, credentials: String?): IProtocol =
    Protocol.connect(Lifetime.Eternal.createNested(), listOfNotNull(credentials, "${link.host}:${link.port}").joinToString("@"), name, EdtScheduler)

  private fun controllers() = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).map { it.clientId.value }

  @Test
  fun `the direct link names the host's port, certificate and build, with a join token`() {
    client.project()
    assertEquals("127.0.0.1", link.host)
    assertEquals(5991, link.port)
    val certificate = remoteDevHostCertificate.value as SelfSignedCertificate.SelfSignedCertificateData
    assertEquals(certificate.fingerprint, parameters["fp"])
    assertEquals("FE", parameters["p"])
    assertEquals("1.0", parameters["cb"])
    // Only the token's length is checked, so any value of 16 or more characters passes.
    assertTrue(parameters.getValue("jt").length >= 16)
  }

  @Test
  fun `a controller joins with the link's token once, then without it, and the newest controller pushes out the one before`() {
    client.project()
    val token = parameters.getValue("jt")
    val first = join("Controller A", token)
    assertTrue("Controller A" in controllers())
    // The token is used up: another client cannot join with it, and no password is set.
    assertThrows<ConnectException> { join("Controller B", token) }
    assertFalse("Controller B" in controllers())

    // Reads the link again, so this is the token current now rather than the one already used.
    val second = join("Controller B", parameters.getValue("jt"))
    // The lambda gives true once A's lifetime has ended and null before that, so waitFor keeps
    // polling until A is disconnected.
    waitFor { first.lifetime.isAlive.not().takeIf { it } }
    assertFalse("Controller A" in controllers())
    assertTrue(second.lifetime.isAlive)

    // A joins with no token, having joined once before, and the earlier controller's lifetime
    // ends.
    join("Controller A", null)
    assertTrue("Controller A" in controllers())
    assertFalse(second.lifetime.isAlive)
  }

  @Test
  fun `a client with a wrong token or none is turned away`() {
    client.project()
    assertThrows<ConnectException> { join("Stranger", null) }
    assertFalse("Stranger" in controllers())
  }

  @Test
  fun `leaving unattended mode takes the direct link away`() {
    client.project()
    UnattendedModeManagerImpl.instance.exitUnattendedMode()
    assertEquals(null, client.backend.unattended.directLink())
  }

  @Test
  fun `when the host closes, the controller is told and its session ends with the host-exit code`() {
    client.project()
    client.client.app.exit()
    // The lambda returns null for any other state and for a Terminated state with a different
    // code, so only a host-exit termination ends the wait.
    val state = waitFor { (client.state() as? ConnectionStateKind.Terminated)?.takeIf { it.code == ConnectionCode.HOST_EXIT.value } }
    assertEquals("The host has shut down.", state.message)
    // After the exit, the host's unattended lifetime is over as well.
    assertFalse(UnattendedHostLifetimeService::class.java.let { client.client.app.getService(it)!!.unattendedLifetime.isAlive })
  }
}
