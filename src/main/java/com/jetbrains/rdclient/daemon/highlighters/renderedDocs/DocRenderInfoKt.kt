/*
 * Attaches a DocRenderInfo to a highlighter's user data, reading null when none is set.
 */
@file:JvmName("DocRenderInfoKt")

package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

var RangeHighlighter.docRenderInfo: DocRenderInfo? by userData()
