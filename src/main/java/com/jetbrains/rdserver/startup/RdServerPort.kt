package com.jetbrains.rdserver.startup

/**
 * The port the host listens at for clients.
 */
data class RdServerPort(val value: Int)
