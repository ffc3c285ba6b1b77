package com.jetbrains.rdclient.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.jetbrains.rd.ide.model.RdPatchItemId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.ArrayDeque

/** Collects backend changes that aren't yet processed into a "group" along with their change ids,
 * and launches [process] on the queue consumed from that group.
 */
internal class BackendChangesProcessingScheduler<T>(
  val scope: CoroutineScope,
  val process: suspend (ArrayDeque<T>) -> Unit,
) {
  private var group: ProcessingGroup<T> = ProcessingGroup.empty()
  private val lock = Any()

  fun schedule(item: T, changeIds: Set<RdPatchItemId>) {
    // The lock makes reading, enqueueing and replacing group one atomic step for concurrent
    // callers.
    synchronized(lock) {
      val currentGroup = group.enqueue(item, changeIds, ClientId.current)
      group = currentGroup
      // Every call launches a coroutine under the caller's ClientId, and process runs only when
      // tryConsume yields a queue.
      scope.launch(ClientId.current.asContextElement()) {
        currentGroup.tryConsume()?.let { process(it) }
      }
    }
  }
}
