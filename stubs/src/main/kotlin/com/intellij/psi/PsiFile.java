// Stand-in for the host platform's PSI files: the program structure of a file, built by the file's view provider.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;

public interface PsiFile extends PsiFileSystemItem {
  FileType getFileType();

  FileViewProvider getViewProvider();

  /** The document of the file's virtual file. */
  default Document getFileDocument() {
    return FileDocumentManager.getInstance().getDocument(getViewProvider().getVirtualFile());
  }
}
