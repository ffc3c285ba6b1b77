package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

/**
 * Resolves the directory with msys2 `ssh-agent` binaries when running
 * from sources. Provided by the optional `intellij.platform.frontend.split.devSources`
 * content module.
 */
@ApiStatus.Internal
interface MsysSshAgentDevSourcesBinariesProvider {
  /**
   * Directory holding the msys2 ssh-agent, ssh-add and id executables, used as returned with no
   * further existence check.
   */
  val devSourcesDirectory: Path

  companion object {
    /**
     * At most one implementation is used: the locator takes the first registered extension and
     * fails if none is present.
     */
    val EP_NAME: ExtensionPointName<MsysSshAgentDevSourcesBinariesProvider> =
      ExtensionPointName.create("com.intellij.platform.frontend.split.msysSshAgentDevSourcesBinaries")
  }
}
