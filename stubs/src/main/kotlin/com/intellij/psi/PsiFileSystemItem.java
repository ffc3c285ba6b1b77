// Stand-in for the host platform's PSI files and directories.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.PsiElementProcessor;

public interface PsiFileSystemItem extends PsiElement {
  String getName();

  boolean isDirectory();

  VirtualFile getVirtualFile();

  boolean processChildren(PsiElementProcessor<? super PsiFileSystemItem> processor);

  void checkSetName(String name);
}
