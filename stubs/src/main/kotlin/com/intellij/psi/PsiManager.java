// Stand-in for the host platform's PSI manager of a project: it finds the PSI file of a virtual file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class PsiManager {
  public abstract Project getProject();

  /** The PSI file of the virtual file, in its language; null when there is none. */
  public abstract PsiFile findFile(VirtualFile file);

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }
}
