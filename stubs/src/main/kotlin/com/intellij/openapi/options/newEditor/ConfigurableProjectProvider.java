// Stand-in for the host platform's settings pages that tell the project they belong to.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public interface ConfigurableProjectProvider {
  @Nullable Project getProject();
}
