/*
 * Stores a highlighter's file annotation info in its user data; the value is null until set.
 */
package com.jetbrains.rdclient.daemon.highlighters.fileAnnotations

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

internal var RangeHighlighter.fileAnnotation: FileAnnotationInfo? by userData()
