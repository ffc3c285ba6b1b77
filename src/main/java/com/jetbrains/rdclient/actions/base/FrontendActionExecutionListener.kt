package com.jetbrains.rdclient.actions.base

import com.intellij.util.messages.Topic

/** Told before the frontend hands actions to the backend. */
interface FrontendActionExecutionListener {
  /**
   * Empty by default, so a listener only overrides what it needs.
   */
  fun beforeActionExecutedOnBackend(frontendActionIds: List<String>) {}

  companion object {
    /**
     * NONE: a message on this topic is delivered only on the bus it is published to.
     */
    @Topic.AppLevel
    @JvmField
    val TOPIC = Topic(FrontendActionExecutionListener::class.java, Topic.BroadcastDirection.NONE)
  }
}

/** Tells the listeners that the action is about to run on the backend. */
fun beforeActionExecutedOnBackend(listener: FrontendActionExecutionListener, frontendActionId: String) {
  // One action, wrapped as a list of one id.
  listener.beforeActionExecutedOnBackend(listOf(frontendActionId))
}
