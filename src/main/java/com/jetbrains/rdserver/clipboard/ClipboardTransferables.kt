package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Clipboard content that came from the other side of the split IDE; it offers the text it carries.
 */
class SplitIdeTransferable(val text: String, val source: SplitIde) : Transferable by StringSelection(text)

/**
 * The clipboard content in model form: its text, or none when it has no text flavour.
 *
 * @param internal whether the content was copied inside the IDE
 */
fun wrapClipboardTransferableIntoModel(transferable: Transferable, internal: Boolean): ClipboardContent {
  val text = try {
    // The flavour check avoids asking for text that is not there; data of another type gives null
    // instead of a failed cast.
    if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) transferable.getTransferData(DataFlavor.stringFlavor) as? String else null
  }
  catch (_: UnsupportedFlavorException) {
    null
  }
  return ClipboardContent(text, internal)
}

/**
 * The content that the given side put into the model, as clipboard content of this side.
 */
fun extractClipboardTransferableFromModel(content: ClipboardContent, source: SplitIde): Transferable =
  SplitIdeTransferable(content.text.orEmpty(), source)
