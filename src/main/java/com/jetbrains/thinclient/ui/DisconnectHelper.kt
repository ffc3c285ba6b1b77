/*
 * Disconnects by firing the force-disconnect signal; disconnect first asks each open project
 * whether it can close and stops if any refuses.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.project.ex.ProjectManagerEx
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.thinclient.connection.ForceDisconnectService

internal object DisconnectHelper {
  fun disconnect() {
    val canClose = ProjectManagerEx.getOpenProjects().all { ProjectManagerEx.getInstanceEx().canClose(it) }
    if (!canClose) return
    forceDisconnect()
  }

  fun forceDisconnect() = ForceDisconnectService.getInstance().disconnect.fire()
}
