package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.cwm.FrontendAsyncActionHost
import com.jetbrains.rdclient.client.frontendAppSession
import com.jetbrains.rdclient.client.frontendProjectSession
import org.jetbrains.concurrency.Promise
import javax.swing.JComponent

/**
 * Marks an action or a group that stands for a backend one: the backend gives its presentation
 * and its children, and runs it.
 */
interface BackendActionTrait

/**
 * A backend action: its presentation comes from the backend's update, and performing it asks the
 * backend to run the action of [backendActionId].
 */
open class BackendAction(
  val backendActionId: String,
  val requirements: AccessRequirements? = null,
) : AnAction(), BackendActionTrait, DumbAware {

  /** Called just before the action is handed to the backend. */
  protected open fun beforeDelegatingToBackend() {}

  /**
   * The hook runs first, so whatever it does is in place before the backend is asked.
   */
  override fun actionPerformed(e: AnActionEvent) {
    beforeDelegatingToBackend()
    backendActionPerformed(backendActionId, e)
  }

  /**
   * The backend id is in the text, so logs tell which backend action this one stands for.
   */
  override fun toString(): String = "${javaClass.simpleName}($backendActionId)"
}

/** A backend group: it has no children of its own; the backend gives them when it is expanded. */
open class BackendActionGroup(
  val backendActionId: String,
  val requirements: AccessRequirements?,
) : ActionGroup(), BackendActionTrait, DumbAware {
  /**
   * Always empty; the children come from the backend when the group is expanded.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = emptyArray()

  override fun toString(): String = "${javaClass.simpleName}($backendActionId)"
}

/** Asks the backend of the event's session to run the action. */
fun backendActionPerformed(frontendActionId: String, e: AnActionEvent) {
  // Without a session the action is dropped with a warning and runs nowhere.
  val session = e.dataContext.frontendAppSession ?: run {
    logger<BackendAction>().warn("No frontend session to run '$frontendActionId' on the backend")
    return
  }
  FrontendActionsFacade.getInstance(session).backendActionPerformed(frontendActionId, e)
}

/** Asks the backend of the event's session to run the action, or to let the frontend run it when the backend action is not enabled. */
fun executeBackendFirst(frontendActionId: String, e: AnActionEvent) {
  // Without a session the action is dropped with a warning, and the frontend action does not run
  // either.
  val session = e.dataContext.frontendAppSession ?: run {
    logger<BackendAction>().warn("No frontend session to run '$frontendActionId' on the backend")
    return
  }
  FrontendActionsFacade.getInstance(session).executeBackendFirst(frontendActionId, e)
}

/** Asks the backend for the component that shows the action in the place; null when the presentation has no component factory. */
fun backendGetCustomComponentAsync(frontendActionId: String, presentation: Presentation, place: String, project: Project, componentLifetime: Lifetime): Promise<JComponent?>? =
  FrontendAsyncActionHost.getInstance(project.frontendProjectSession.appSession).getComponentAsync(frontendActionId, presentation, place, project, componentLifetime)
