/*
 * Exposes the background scheduler of a scheduler that is an IRdDispatcher; any other scheduler
 * throws IllegalArgumentException naming its class.
 */
package com.jetbrains.rdclient.protocol

import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.reactive.IScheduler

internal val IScheduler.backgroundScheduler: IScheduler
  get() {
    if (this !is IRdDispatcher) {
      throw IllegalArgumentException("Only RdDispatcher has background dispatcher: " + this::class.java.name)
    }

    return this.backgroundScheduler
  }
