/*
 * Adapts an RdCefFrame protocol model to the CefFrame interface on the backend. Identity, URL,
 * name and focus state are read straight from the model. Editing commands and script execution do
 * nothing here except log a warning.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdCefFrame
import org.cef.browser.CefFrame

class BackendCefFrame(private val model: RdCefFrame) : CefFrame {
  override fun dispose() {}
  override fun getIdentifier(): String = model.identifier
  override fun getURL(): String = model.url
  override fun getName(): String = model.name
  override fun isMain(): Boolean = model.main
  /**
   * Reports true whatever the model's state.
   */
  override fun isValid(): Boolean = true
  override fun isFocused(): Boolean = model.focused
  /**
   * Each call wraps the parent model in a new object, so two calls return distinct instances for
   * the same parent; returns null when the model has no parent.
   */
  override fun getParent(): CefFrame? = model.parent?.fromModel()
  /**
   * These operations leave the frame untouched; callers get no error, only a warning in the log.
   */
  override fun executeJavaScript(code: String?, url: String?, line: Int): Unit = LOG.warn("Not supported on backend: executeJavaScript")
  override fun undo(): Unit = LOG.warn("Not supported on backend: undo")
  override fun redo(): Unit = LOG.warn("Not supported on backend: redo")
  override fun cut(): Unit = LOG.warn("Not supported on backend: cut")
  override fun copy(): Unit = LOG.warn("Not supported on backend: copy")
  override fun paste(): Unit = LOG.warn("Not supported on backend: paste")
  fun delete(): Unit = LOG.warn("Not supported on backend: delete")
  override fun selectAll(): Unit = LOG.warn("Not supported on backend: selectAll")
}

private val LOG = Logger.getInstance(BackendCefFrame::class.java)

fun RdCefFrame.fromModel(): CefFrame = BackendCefFrame(this)
