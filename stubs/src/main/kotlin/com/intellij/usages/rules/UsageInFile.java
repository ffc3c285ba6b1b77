// Stand-in for the host platform's usages in a file.
package com.intellij.usages.rules;

import com.intellij.openapi.vfs.VirtualFile;

public interface UsageInFile {
  VirtualFile getFile();
}
