// Stand-in for the protocol's reader of deferred icon models: it tells its consumers of each model it
// reads from the other side (in one process, each model made).
package com.jetbrains.rd.ide.model.marshaller

import com.jetbrains.rd.ide.model.DeferredIconModel
import java.util.concurrent.CopyOnWriteArrayList

object DeferredIconMarshaller {
  private val consumers = CopyOnWriteArrayList<(DeferredIconModel) -> Unit>()

  fun addModelInstanceConsumer(consumer: (DeferredIconModel) -> Unit) = consumers.add(consumer)
  fun removeModelInstanceConsumer(consumer: (DeferredIconModel) -> Unit) = consumers.remove(consumer)

  internal fun read(model: DeferredIconModel) = consumers.forEach { it(model) }
}
