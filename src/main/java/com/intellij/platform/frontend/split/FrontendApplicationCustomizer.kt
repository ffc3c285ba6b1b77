package com.intellij.platform.frontend.split

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

import org.jetbrains.annotations.ApiStatus

/**
 * In split mode there are separate controller and guest processes, each with its own Application object.
 *
 * Implement this interface to customize application behavior in these processes.
 */
@ApiStatus.Internal
interface FrontendApplicationCustomizer {
  /**
   * The result is returned to the caller as is; it is asked once per project passed in.
   */
  fun askUserAboutClosing(project: Project): Boolean

  companion object {
    /**
     * Implementations register under this id, so it must match the extension point name used in
     * plugin descriptors.
     */
    val EP = ExtensionPointName.create<FrontendApplicationCustomizer>("com.intellij.frontend.applicationCustomizer")
  }
}
