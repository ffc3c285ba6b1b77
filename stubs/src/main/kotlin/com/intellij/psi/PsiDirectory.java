// Stand-in for the host platform's PSI directories.
package com.intellij.psi;

import com.intellij.psi.search.GlobalSearchScope;

public interface PsiDirectory extends PsiFileSystemItem {
  PsiDirectory getParentDirectory();

  PsiDirectory findSubdirectory(String name);

  PsiFile findFile(String name);

  PsiDirectory[] getSubdirectories();

  PsiFile[] getFiles();

  PsiFile[] getFiles(GlobalSearchScope scope);

  PsiFile createFile(String name);

  void checkCreateFile(String name);

  PsiDirectory createSubdirectory(String name);

  void checkCreateSubdirectory(String name);

  PsiFile copyFileFrom(String newName, PsiFile originalFile);
}
