/*
 * Project-level service that asks the backend to navigate by firing a request on the project
 * document operation model of the frontend session's protocol. Each request carries the target, an
 * offset that defaults to 0, and the project's rd id. The path-based variants are deprecated or
 * test-only, and the test variant suspends on the call instead of firing it.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.NavigationByPath
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.projectDocumentOperationModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
class FrontendGuestNavigationService(private val project: Project) {

  @Deprecated("don't use paths in protocol")
  @ApiStatus.ScheduledForRemoval
  fun navigateViaBackend(pathRelativeToBasePath: String, offset: Int = 0) {
    LOG.info("sending request to backend to navigate to $pathRelativeToBasePath with offset $offset")

    project.frontendProjectSession.protocolModel.projectDocumentOperationModel.apply {
      // The rd project id goes with every request, so the request is tied to this project.
      navigate.fire(NavigationByPath(pathRelativeToBasePath, offset, project.rdProjectId))
    }
  }

  /**
   * Sends the file's protocol id instead of a path, and returns as soon as the request is fired,
   * without waiting for the navigation.
   */
  fun navigateViaBackend(fileId: RdFileId, offset: Int = 0) {
    project.frontendProjectSession.protocolModel.projectDocumentOperationModel.apply {
      navigate.fire(NavigationByFileId(fileId, offset, project.rdProjectId))
    }
  }

  @TestOnly
  suspend fun navigateViaBackendAsync(pathRelativeToBasePath: String, offset: Int = 0) {
    LOG.info("sending request to backend to navigate to $pathRelativeToBasePath with offset $offset")

    project.frontendProjectSession.protocolModel.projectDocumentOperationModel.apply {
      // Uses startSuspending on navigateAsync, so a test can wait for the backend call before it
      // checks the editor state.
      navigateAsync.startSuspending(NavigationByPath(pathRelativeToBasePath, offset, project.rdProjectId))
    }
  }
}
