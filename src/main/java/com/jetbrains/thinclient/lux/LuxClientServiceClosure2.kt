/*
 * Lets the cache's bulk removal of image ids be passed as a plain function.
 */
package com.jetbrains.thinclient.lux

import com.jetbrains.rd.platform.codeWithMe.lux.LuxImageCache

// Bound reference to LuxImageCache.Frontend.removeAll.
internal class LuxClientServiceClosure2(
  private val receiver: LuxImageCache.Frontend,
) : (List<Int>) -> Unit {
  override fun invoke(ids: List<Int>) {
    receiver.removeAll(ids)
  }
}
