package com.jetbrains.thinclient.connection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.platform.frontend.split.connection.FrontendProjectKeys
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Fails with IllegalStateException when the project has no protocol stored under the frontend key,
 * so call only after it is set.
 */
val Project.protocol: IProtocol
  get() = this.getUserData(FrontendProjectKeys.protocolKey) ?: error("Protocol is not set")

/** Key for storing the lifetime for the project */
private val projectHandlerLifetimeKey = Key<Lifetime>("thinClient.project.projectHandlerLifetime")
