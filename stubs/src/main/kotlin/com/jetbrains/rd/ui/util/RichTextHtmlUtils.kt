// Stand-in for the protocol UI's rendering of the backend's texts to HTML (plain text is escaped) and
// to plain text, and the names of documents shown to the user.
package com.jetbrains.rd.ui.util

object RichTextHtmlUtils {
  @JvmStatic
  fun highlightAttributedParts(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  /** The text as HTML, escaped (the stand-in's texts carry no highlighting). */
  @JvmStatic
  fun escapeAndHighlight(text: String): String = highlightAttributedParts(text)

  /** The text as a tooltip's HTML. */
  @JvmStatic
  fun escapeToIdeaTooltip(text: String): String = "<html>" + highlightAttributedParts(text) + "</html>"

  @JvmStatic
  fun escapeToIdeaTooltip(text: com.jetbrains.rd.ide.model.RichTextModel): String = escapeToIdeaTooltip(text.toText())
}

/** The plain text of the parts. */
fun com.jetbrains.rd.ide.model.RichTextModel.toText(): String = parts.joinToString("") { it.text }

/** The name of the document's file, or of the document. */
fun com.intellij.openapi.editor.Document.presentableName(): String =
  com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(this)?.name ?: toString()
