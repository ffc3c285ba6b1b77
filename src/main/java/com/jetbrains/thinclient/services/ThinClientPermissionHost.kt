/*
 * Tracks what the current frontend process may do in a shared session and answers permission
 * checks for actions. Granted levels arrive from the session protocol's permission model through
 * ProtocolListener and are stored by level type name. Per-action requirements are filled in by
 * Listener before actions register. areSatisfied compares the two, and refusals are forwarded to
 * ThinClientPermissionInteractionManager.
 */
package com.jetbrains.thinclient.services

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.UserPermissionModel
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.rd.actions.AccessLevelMarker
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.actions.getTypeName
import com.jetbrains.rd.ide.model.AccessLevelModel
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.fromProtocol
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.base.BackendAction
import com.jetbrains.rdclient.actions.base.BackendActionGroup
import com.jetbrains.rdclient.actions.cwm.FrontendActionRegistrationListener
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.permissions.FrontendPermissionHost
import com.jetbrains.rdclient.services.RdActionsSupport
import java.util.concurrent.ConcurrentHashMap

class ThinClientPermissionHost : FrontendPermissionHost() {
  /**
   * Keyed by backend action id and filled only by Listener; a later registration of the same id
   * replaces the earlier entry.
   */
  private val actionId2Requirements = ConcurrentHashMap<String, AccessRequirements>()
  /**
   * Granted value per access level type name, as sent by the protocol; a type with no entry counts
   * as 0 in hasAccess.
   */
  private val levelName2Values = ConcurrentHashMap<String, Int>()

  class ProtocolInitializer : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Accessing the extension creates the permission model on the session protocol
      session.protocol.userPermissionModel
    }
  }

  class ProtocolListener : RootExtListener<UserPermissionModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: UserPermissionModel) {
      // The handler runs per access-level entry with its own lifetime, and subscribers of
      // FrontendPermissionListener.TOPIC are told only after the entry is stored, so they read the
      // new value.
      model.accessLevels.view(lifetime) { lt, name, value ->
        getInstance().addLevel(lt, name, value)
        application.messageBus.syncPublisher(FrontendPermissionListener.TOPIC).permissionsChanged()
      }
    }
  }

  private fun addLevel(lifetime: Lifetime, name: String, value: Int) {
    // The entry is tied to lt, the lifetime of that protocol entry, rather than kept for the whole
    // session.
    levelName2Values.addUnique(lifetime, name, value)
  }

  override fun createAccessLevel(model: AccessLevelModel): AccessLevelMarker? {
    return model.fromProtocol()
  }

  /**
   * Frontend ids are first mapped to backend ids because the map is keyed by backend id; returns
   * null for an action Listener never stored.
   */
  override fun getAccessRequirements(frontendActionId: String): AccessRequirements? {
    val backendActionId = RdActionsSupport.instance.getBackendActionId(frontendActionId)
    return actionId2Requirements[backendActionId]
  }

  /**
   * Prefers requirements received at registration and falls back to those carried by a
   * BackendAction or BackendActionGroup instance; any other action, or null, yields null.
   */
  fun getAccessRequirements(backendActionId: String, action: AnAction?): AccessRequirements? {
    return actionId2Requirements.getOrElse(backendActionId) {
      when (action) {
        is BackendActionGroup -> action.requirements
        is BackendAction -> action.requirements
        else -> null
      }
    }
  }

  override fun areSatisfied(requirements: AccessRequirements): Boolean {
    // Owner needs this process to be the controller; Listed needs every level to be granted, so an
    // empty list is satisfied.
    return when (requirements) {
      AccessRequirements.Owner -> hasOwnerAccess()
      is AccessRequirements.Listed -> requirements.levels.all { hasAccess(it) }
    }
  }

  override fun notifyNotPermitted(frontendActionId: String, event: AnActionEvent) {
    // Both overloads delegate; the companion does nothing outside a guest process.
    ThinClientPermissionInteractionManager.notifyNotPermitted(frontendActionId, event)
  }

  override fun notifyNotPermitted(action: AnAction, event: AnActionEvent) {
    ThinClientPermissionInteractionManager.notifyNotPermitted(action, event)
  }

  /**
   * A level passes when its ordinal does not exceed the granted value for its type. Example:
   * granted 1 lets ordinals 0 and 1 through but not 2; with no value received yet only ordinal 0
   * passes.
   */
  private fun hasAccess(accessLevel: AccessLevelMarker) = accessLevel.ordinal <= (levelName2Values[accessLevel.getTypeName()] ?: 0)

  private fun hasOwnerAccess() = FrontendProcessInfo.isController()

  fun hasWriteAccess() = hasAccess(FileAccessLevel.FullAccess)

  fun hasRunAccess() = hasAccess(RunAccessLevel.FullAccess)

  fun hasFullAccessToTerminal() = hasAccess(TerminalAccessLevel.FullAccess)

  fun hasReadAccessToTerminal() = hasAccess(TerminalAccessLevel.Readonly)

  class Listener : FrontendActionRegistrationListener {
    // Non-ActionBaseModel entries and those whose requirements convert to null get no map entry,
    // so getAccessRequirements later returns null or the action's own requirements for them.
    override fun beforeActionRegistration(models: List<ActionRegistrationModel>) {
      models.forEach {
        if (it !is ActionBaseModel) return@forEach
        getInstance().createAccessRequirements(it.accessRequirements)?.also { requirements ->
          getInstance().actionId2Requirements[it.actionId] = requirements
        } ?: return@forEach
      }
    }
  }

  companion object {
    /**
     * Casts the platform host; any other FrontendPermissionHost implementation makes this throw
     * ClassCastException.
     */
    fun getInstance() = FrontendPermissionHost.getInstance() as ThinClientPermissionHost
  }
}
