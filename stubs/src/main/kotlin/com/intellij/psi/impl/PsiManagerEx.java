// Stand-in for the host platform's extended PSI manager, with its file manager.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.file.impl.FileManager;

public abstract class PsiManagerEx extends PsiManager {
  public abstract FileManager getFileManager();

  public static PsiManagerEx getInstanceEx(Project project) {
    return (PsiManagerEx)PsiManager.getInstance(project);
  }
}
