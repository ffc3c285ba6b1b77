/*
 * Coroutine context element that carries an optional cache of action-group children and an
 * optional set into which backend action ids are collected.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import kotlinx.coroutines.currentCoroutineContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class InterceptorContextElement(
  val childrenCache: ConcurrentHashMap<AnAction, List<AnAction>>?,
  val backendIds: MutableSet<String>?,
) : AbstractCoroutineContextElement(InterceptorContextElement) {
  companion object : CoroutineContext.Key<InterceptorContextElement> {
    val EMPTY = InterceptorContextElement(null, null)
    /**
     * Falls back to the shared EMPTY element, whose two fields are both null, when the current
     * coroutine context holds none.
     */
    suspend fun get(): InterceptorContextElement = currentCoroutineContext()[InterceptorContextElement] ?: EMPTY
  }

  override fun toString(): String {
    return "InterceptorContext(${if (backendIds != null) "collecting ids" else "regular"})"
  }
}
