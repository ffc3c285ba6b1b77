package com.jetbrains.rdserver.unattendedHost.connection

import java.net.InetAddress

/**
 * Where the unattended host listens for direct connections, and the single-use token a client must
 * show to join.
 */
data class DirectConnectionDetails(val address: Pair<InetAddress, Int>, val token: String)
