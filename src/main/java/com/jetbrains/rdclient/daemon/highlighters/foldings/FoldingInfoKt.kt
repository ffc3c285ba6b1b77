/*
 * Classifies a FoldingInfo by substrings of its attribute id and tags editor fold regions with the
 * user-data marks that the collapse and expand handlers read. It also stores a FoldingInfo on a
 * range highlighter as user data and lists the adapter's highlighters that are backend foldings.
 * JvmName keeps the Java facade class named FoldingInfoKt.
 */
@file:JvmName("FoldingInfoKt")

package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.codeInsight.folding.impl.CollapseExpandDocCommentsHandler
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.rd.util.userData
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rdclient.daemon.util.isBackendFolding

// The kind of a folding is determined by matching a fragment of its attribute id

fun FoldingInfo.isDocComment(): Boolean {
  // Matching is by substring, so one id can pass more than one of these checks.
  return attributeId.contains("Doc Comment")
}

fun FoldingInfo.isDefinition(): Boolean {
  return attributeId.contains("Method")
}

fun FoldingInfo.isCodeBlock(): Boolean {
  return attributeId.contains("Code Block")
}

fun FoldRegion.markAsDocComment() {
  CollapseExpandDocCommentsHandler.setDocCommentMark(this, true)
}

fun FoldRegion.markAsDefinition() {
  CollapseExpandImplementationsHandler.setDefinitionMark(this, true)
}

fun FoldRegion.markAsCodeBlock() {
  CollapseCodeBlockHandler.setCodeBlockMark(this, true)
}

/**
 * Reads null when no FoldingInfo has been stored on the highlighter.
 */
var RangeHighlighter.foldingInfo: FoldingInfo? by userData()

fun FrontendMarkupAdapter.getAllFoldings() : List<RangeHighlighterEx> {
  // Scans the adapter's whole highlighter list on each call.
  return allHighlighters.filter { it.isBackendFolding }
}
