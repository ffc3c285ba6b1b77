/*
 * Groups the frontend action services (action manager, runtime registrar, keymap manager, backend
 * actions support, registration publisher, permission host), fetching each once per instance.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.jetbrains.rdclient.permissions.FrontendPermissionHost
import com.jetbrains.rdclient.services.RdActionsSupport

internal class Deps {
  val actionManager: ActionManagerEx = ActionManagerEx.getInstanceEx()

  /**
   * Built from actionManager, so it must stay declared after it.
   */
  @Suppress("UnstableApiUsage")
  val actionRegistrar: FrontendRegistrar = FrontendRegistrar(actionManager.asActionRuntimeRegistrar())
  val keymapManager = KeymapManagerEx.getInstanceEx()
  val backend: RdActionsSupport = RdActionsSupport.instance
  /**
   * Calls on this publisher reach topic subscribers synchronously.
   */
  val registrationTopic: FrontendActionRegistrationListener = ApplicationManager.getApplication().messageBus.syncPublisher(
    FrontendActionRegistrationListener.TOPIC)
  val permissionHost: FrontendPermissionHost = FrontendPermissionHost.getInstance()
}
