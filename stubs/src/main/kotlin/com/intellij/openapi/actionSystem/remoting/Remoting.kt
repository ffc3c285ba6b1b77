// Stand-in for the host platform's remote behaviour of actions: where an action runs when a
// frontend and a backend both have it.
package com.intellij.openapi.actionSystem.remoting

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Key

enum class ActionRemoteBehavior {
  FrontendOnly, FrontendThenBackend, FrontendOtherwiseBackend, BackendOnly, BackendThenFrontend, Duplicated, Disabled;

  companion object {
    /** Set on a presentation, the update's answer stands and no other side is asked. */
    @JvmField
    val SKIP_FALLBACK_UPDATE: Key<Boolean> = Key.create("ActionRemoteBehavior.SKIP_FALLBACK_UPDATE")
  }
}

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior?

  /** An action that runs on the frontend only. */
  interface Frontend : ActionRemoteBehaviorSpecification {
    override val behavior: ActionRemoteBehavior? get() = ActionRemoteBehavior.FrontendOnly
  }

  companion object {
    /** What the action declares; an action that declares nothing has no stated behaviour. */
    @JvmStatic
    fun getActionBehavior(action: AnAction): ActionRemoteBehavior? = (action as? ActionRemoteBehaviorSpecification)?.behavior
  }
}
