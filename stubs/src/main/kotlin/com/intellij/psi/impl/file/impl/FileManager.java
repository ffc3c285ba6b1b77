// Stand-in for the host platform's file manager of PSI: the view providers and PSI files of the
// virtual files.
package com.intellij.psi.impl.file.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public interface FileManager {
  PsiFile findFile(VirtualFile file);
}
