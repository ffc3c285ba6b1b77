// Stand-in for the remote API of split components: the backend tells when it disposed the model of
// a split component.
package com.jetbrains.rd.platform.codeWithMe.rpc

import com.intellij.platform.rpc.RemoteApis
import com.intellij.ui.split.SplitComponentId
import kotlinx.coroutines.Deferred

interface SplitComponentApi {
  /** Completes once the backend disposed the component's model. */
  suspend fun subscribeOnDispose(id: SplitComponentId): Deferred<Unit>

  companion object {
    suspend fun getInstance(): SplitComponentApi = RemoteApis.get(SplitComponentApi::class)
  }
}
