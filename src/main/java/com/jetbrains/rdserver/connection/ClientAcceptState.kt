package com.jetbrains.rdserver.connection

/**
 * The host's answer to a client that asks to join: let in, turned away, or asked for the password.
 */
enum class ClientAcceptState {
  Accepted,
  Declined,
  /**
   * Not final: the client may ask again, giving the password.
   */
  Password,
}
