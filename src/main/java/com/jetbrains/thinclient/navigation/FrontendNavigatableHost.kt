/*
 * Service that sends a navigation request to the backend navigation API for a given id, inside a
 * coroutine.
 */
package com.jetbrains.thinclient.navigation

import com.intellij.openapi.components.Service
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service
internal class FrontendNavigatableHost(private val scope: CoroutineScope) {

  fun navigate(id: Int, requestFocus: Boolean) {
    // The call is launched, so navigate returns before the backend call runs.
    scope.launch {
      val backendNavigationProjectHost = NavigatableApi.getInstance()
      backendNavigationProjectHost.navigate(
        id,
        requestFocus,
      )
    }
  }
}
