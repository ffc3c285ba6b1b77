package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus

/**
 * An extension point that allows to veto async tab creation.
 */
@ApiStatus.Internal
interface AsyncTabCreationVetoer {
  /**
   * Returning true forbids asynchronous tab creation.
   */
  @ApiStatus.Internal
  fun isAsyncTabCreationForbidden(): Boolean

  companion object {
    /**
     * Extensions register under this qualified name.
     */
    val EP = ExtensionPointName<AsyncTabCreationVetoer>("com.intellij.rdclient.asyncTabCreationVetoer")
  }
}
