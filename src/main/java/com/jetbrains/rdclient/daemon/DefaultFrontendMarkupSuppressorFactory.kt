package com.jetbrains.rdclient.daemon

import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The program's markup suppressor factory: the plain suppressor, ruled by the suppressions added to
 * it.
 */
class DefaultFrontendMarkupSuppressorFactory : FrontendMarkupSuppressorFactory {
  /**
   * Each call makes a new suppressor bound to the given lifetime.
   */
  override fun makeSuppressor(lifetime: Lifetime): FrontendMarkupSuppressor = FrontendMarkupSuppressor(lifetime)
}
