// Stand-in for the remote-development platform's navigation API: the backend goes to a navigatable
// it gave the frontend (by id); a navigatable travels as its id and what it can do.
package com.jetbrains.rd.platform.codeWithMe.navigation

import com.intellij.platform.rpc.RemoteApis
import kotlinx.serialization.Serializable

interface NavigatableApi {
  suspend fun navigate(id: Int, requestFocus: Boolean)

  companion object {
    suspend fun getInstance(): NavigatableApi = RemoteApis.get(NavigatableApi::class)
  }
}

@Serializable
data class NavigatableDto(val id: Int, val canNavigate: Boolean, val canNavigateToSource: Boolean)
