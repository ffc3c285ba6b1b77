// Stand-in for the host platform's opener of plain folders as projects.
package com.intellij.platform

import com.intellij.ide.impl.OpenProjectTaskBuilder
import java.nio.file.Files
import java.nio.file.Path

object PlatformProjectOpenProcessor {
  /** Opens the folder's project settings when it has them, else makes it a new project. */
  @JvmStatic
  fun configureToOpenDotIdeaOrCreateNewIfNotExists(builder: OpenProjectTaskBuilder, projectDir: Path, projectName: String?) {
    builder.isNewProject = !Files.isDirectory(projectDir.resolve(".idea"))
    builder.projectName = projectName
  }
}
