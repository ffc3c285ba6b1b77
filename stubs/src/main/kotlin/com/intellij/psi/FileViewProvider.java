// Stand-in for the host platform's view providers: what gives the PSI files of a virtual file, in
// its languages.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileViewProvider {
  public abstract PsiManager getManager();

  public abstract VirtualFile getVirtualFile();

  public abstract Language getBaseLanguage();

  /** The file's text: its document's, else its content's. */
  public abstract CharSequence getContents();

  /** The PSI file of the language; null when the provider has none in it. */
  public abstract PsiFile getPsi(Language language);
}
