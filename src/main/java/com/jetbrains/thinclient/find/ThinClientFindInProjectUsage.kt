/*
 * Fits one usage from the backend's model to the platform's usage adapter so the Find popup can
 * list, render and open it. Path, line and text are read straight from the model on each call. The
 * merged info is a single UsageInfo around a PSI element built from the same model. Navigating
 * goes through the project's find host, keyed by the usage's id.
 */
package com.jetbrains.thinclient.find

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import com.intellij.usageView.UsageInfo
import com.intellij.usages.TextChunk
import com.intellij.usages.UsageInfoAdapter
import com.intellij.usages.UsagePresentation
import com.jetbrains.codeWithMe.model.RdFindInProjectNavigation
import com.jetbrains.codeWithMe.model.RdFindInProjectUsage
import java.util.concurrent.CompletableFuture
import javax.swing.Icon

/**
 * A usage the backend's Find in Files session found: a row of the Find popup, in the usage's file and
 * line. Going to it asks the backend to navigate.
 */
class ThinClientFindInProjectUsage(private val project: Project, val model: RdFindInProjectUsage) : UsageInfoAdapter {
  /**
   * Built on first use and then kept, so the sync and async getters return the same one-element
   * array.
   */
  private val usageInfos: Array<UsageInfo> by lazy { arrayOf(UsageInfo(ThinClientFindInProjectPsiElement(project, model))) }

  override fun getPath(): String = model.path

  override fun getLine(): Int = model.line

  override fun getMergedInfos(): Array<UsageInfo> = usageInfos

  /**
   * Already completed, so callers never wait and no work is scheduled.
   */
  override fun getMergedInfosAsync(): CompletableFuture<Array<UsageInfo>> = CompletableFuture.completedFuture(usageInfos)

  /**
   * The line's text, the found parts in bold.
   */
  override fun getPresentation(): UsagePresentation = object : UsagePresentation {
    // Each part becomes one chunk, in order; a part with isMatch set gets the bold attributes, any
    // other gets the plain ones.
    override fun getText(): Array<TextChunk> = model.presentation.map { part ->
      TextChunk(if (part.isMatch) boldAttributes else plainAttributes, part.text)
    }.toTypedArray()

    // Parts are joined with no separator, e.g. "val ", "x", " = 1" give "val x = 1".
    override fun getPlainText(): String = model.presentation.joinToString("") { it.text }

    override fun getIcon(): Icon? = null
  }

  override fun isValid(): Boolean = true

  override fun isReadOnly(): Boolean = false

  override fun getLocation(): FileEditorLocation? = null

  /**
   * Selecting works like navigating with focus requested, so both go to the backend.
   */
  override fun selectInEditor() {
    navigate(true)
  }

  override fun highlightInEditor() {
  }

  override fun navigate(requestFocus: Boolean) {
    // The backend finds the usage by model.id; requestFocus is passed on unchanged.
    ThinClientFindInProjectHost.getInstance(project).navigate(RdFindInProjectNavigation(model.id, requestFocus))
  }

  override fun toString(): String = "${model.path}:${model.line + 1}: ${presentation.plainText}"

  private companion object {
    /**
     * Converted once and shared by every usage's chunks.
     */
    val plainAttributes: TextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES.toTextAttributes()
    val boldAttributes: TextAttributes = SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES.toTextAttributes()
  }
}
