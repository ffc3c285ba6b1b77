// Stand-in for the host platform's search scopes: which files a search looks in.
package com.intellij.psi.search

import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope {
  abstract fun contains(file: VirtualFile): Boolean
}
