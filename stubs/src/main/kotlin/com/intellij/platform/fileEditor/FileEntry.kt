// Stand-in for the host platform's saved editor entries: a file the editors had open when the
// IDE last closed, by its url.
package com.intellij.platform.fileEditor

class FileEntry(val url: String, val protocol: String? = null, val currentInTab: Boolean = false)
