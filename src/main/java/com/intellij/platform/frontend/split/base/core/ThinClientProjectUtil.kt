package com.intellij.platform.frontend.split.base.core

import com.intellij.openapi.application.PathManager
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.RdConstants
import java.nio.file.Files
import java.nio.file.Path

object ThinClientProjectUtil {
  /**
   * The local folder that stands for a backend project, under the system folder and named after the
   * project id; created when missing, so the same id always gets the same folder.
   */
  fun createProjectDir(projectId: RdProjectId): Path {
    // Characters the regex matches become underscores. Two ids that differ only in such characters
    // get the same folder.
    val name = projectId.value.replace(RdConstants.notAllowedNameCharactersRegex, "_")
    return Files.createDirectories(PathManager.getSystemDir().resolve("remote-projects").resolve(name))
  }
}
