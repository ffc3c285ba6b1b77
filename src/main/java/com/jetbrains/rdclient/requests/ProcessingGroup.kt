/*
 * Batches consecutive requests into one shared queue while they come from the same client and
 * carry the group's id set or no ids. Any mismatch freezes the current node and starts a new one.
 * Each ProcessingGroup is an immutable snapshot that pairs a node with the queue size seen at
 * enqueue time. tryConsume hands out the queue only if no later enqueue has grown it, and then
 * freezes it. Callers start from empty() and must always continue with the group that enqueue
 * returns.
 */
package com.jetbrains.rdclient.requests

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.RdPatchItemId
import java.util.ArrayDeque

/**
 * Helper class to handle requests enqueuing
 */
internal class ProcessingGroup<T> private constructor(
    private val node: Node<T>,
    private val size: Int,
) {

  companion object {
    fun <T> empty(): ProcessingGroup<T> = ProcessingGroup(Node(emptySet(), ClientId.defaultLocalId), 0)
  }

  private class Node<T>(
    var ids: Set<RdPatchItemId>,
    val clientId: ClientId,
  ) {

    private val queue = ArrayDeque<T>()
    private var frozen = false

    fun enqueueToCurrentOrNext(change: T, changeIds: Set<RdPatchItemId>, clientId: ClientId): ProcessingGroup<T> {
      return if (frozen) newNode(change, changeIds, clientId)
      else when {
        // A node with no ids, like the one from empty(), adopts the ids of the first change from
        // its own client.
        ids.isEmpty() && clientId == this.clientId -> {
          ids = changeIds
          queue.add(change)
          ProcessingGroup(this, queue.size)
        }
        (changeIds.isEmpty() || changeIds == ids) && clientId == this.clientId -> {
          queue.add(change)
          ProcessingGroup(this, queue.size)
        }
        else -> {
          // Once frozen, every later enqueue on this node goes to a new node, even one made
          // through an older snapshot.
          frozen = true
          newNode(change, changeIds, clientId)
        }
      }
    }

    private fun newNode(change: T, changeIds: Set<RdPatchItemId>, clientId: ClientId): ProcessingGroup<T> {
      val node = Node<T>(changeIds, clientId)
      node.queue.add(change)
      return ProcessingGroup(node, 1)
    }

    fun freezeAndGetQueueIfNotChanged(size: Int): ArrayDeque<T>? {
      // For example, a snapshot taken at size 2, followed by a third enqueue, gets null, because 3
      // ≠ 2; only the newest snapshot can consume.
      return if (this.queue.size != size) null
      else {
        frozen = true
        queue
      }
    }
  }

  fun tryConsume(): ArrayDeque<T>? = node.freezeAndGetQueueIfNotChanged(size)

  fun enqueue(value: T, changeIds: Set<RdPatchItemId>, clientId: ClientId): ProcessingGroup<T> {
    return node.enqueueToCurrentOrNext(value, changeIds, clientId)
  }
}
