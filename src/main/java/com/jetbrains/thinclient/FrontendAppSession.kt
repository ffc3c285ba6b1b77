package com.jetbrains.thinclient

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.jetbrains.rdclient.client.frontendSession
import com.jetbrains.rdclient.client.frontendSessionOrNull

/**
 * The application session of this client's connection; a thin client has one at a time.
 */
@Suppress("DEPRECATION")
val frontendAppSession: ClientAppSession
  get() = application.frontendSession

/**
 * The application session of this client's connection, or null while it has none.
 */
fun getFrontendAppSessionOrNull(): ClientAppSession? = application.frontendSessionOrNull
