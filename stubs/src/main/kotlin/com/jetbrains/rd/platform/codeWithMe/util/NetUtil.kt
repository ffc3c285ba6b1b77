// Stand-in for the remote-development platform's network helpers: a free port in a range.
package com.jetbrains.rd.platform.codeWithMe.util

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.random.Random

object NetUtil {
  /** A port of the range, picked at random, that nothing listens at on the address just now. */
  fun findRandomAvailablePort(address: InetAddress, from: Int, to: Int): Int {
    repeat(ATTEMPTS) {
      val port = Random.nextInt(from, to + 1)
      val free = runCatching { ServerSocket().use { it.bind(InetSocketAddress(address, port)) } }.isSuccess
      if (free) return port
    }
    error("No free port in $from..$to")
  }

  private const val ATTEMPTS = 100
}
