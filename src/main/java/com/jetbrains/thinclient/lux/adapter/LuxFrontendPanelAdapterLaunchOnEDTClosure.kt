/*
 * Wraps a plain callback as a suspend function that ignores its scope.
 */
package com.jetbrains.thinclient.lux.adapter

import kotlinx.coroutines.CoroutineScope

internal class LuxFrontendPanelAdapterLaunchOnEDTClosure(private val runnable: () -> Unit) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    runnable()
  }
}
