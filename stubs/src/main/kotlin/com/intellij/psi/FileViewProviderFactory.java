// Stand-in for the host platform's factories of view providers, that a language registers
// (extension point "com.intellij.lang.fileViewProviderFactory", keyed by the language id).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProviderFactory {
  FileViewProvider createFileViewProvider(VirtualFile file, Language language, PsiManager manager, boolean eventSystemEnabled);
}
