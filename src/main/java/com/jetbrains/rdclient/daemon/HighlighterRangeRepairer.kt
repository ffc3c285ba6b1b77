/*
 * Moves a backend-supplied highlighter model onto the current frontend document, shifting its
 * range from the document version it was computed against. The shifter comes from the document's
 * synchronizer and does the offset arithmetic. Each shifted range is then bounds-checked and, for
 * verifiable models, compared against the expected text before the highlighter is moved through
 * the compound handler.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.ConstrainedInlayHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ide.model.HorizontalConstraintsModel
import com.jetbrains.rd.ide.model.InlayConstraintsModel
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.util.prettyPrint
import com.jetbrains.rdclient.document.getDocumentSynchronizer

class HighlighterRangeRepairer(val lifetime: Lifetime,
                               session: ClientAppSession,
                               private val document: Document,
                               private val compoundHandler: CompoundHighlighterModelsHandler)
{
   companion object {
     private val LOG = Logger.getInstance(HighlighterRangeRepairer::class.java)
   }

  /**
   * The shifter initializer below reads this during construction, so the lazy value is resolved at
   * once, and !! throws if the document has no synchronizer for the session.
   */
  private val documentSynchronizer: DocumentSynchronizer by lazy{ document.getDocumentSynchronizer(session)!! }

  private val shifter: IDocumentRangeShifter = documentSynchronizer.createRangeShifter()

  /**
   * Returns the model itself when its range is unchanged, the result of compoundHandler.move when
   * it shifted, and null when the range was lost or failed validation.
   */
  fun repair(model : HighlighterModel) : HighlighterModel? {
    // Negative ids skip repair and pass through unchanged.
    if(model.id < 0) return model

    val range = model.repairInternal()
    return if(range != null && model.validate(range))
    {
      if(range.startOffset == model.start && range.endOffset == model.end)
        model
      else compoundHandler.move(range.startOffset, range.endOffset, model)
    }
    else null
  }

  private fun HighlighterModel.repairInternal() : TextRange?{
    val h = this
    val version: AbstractDocumentVersion = h.documentVersion
    // A zero-length range is shifted as one point, so inlays keep their side of an insertion at
    // that offset.
    return if(h.start == h.end)
    {
      // Only hint inlays and horizontally constrained inlays can stick to the preceding text;
      // everything else, and a constrained inlay with non-horizontal constraints, sticks left.
      val isStickingToRight = when (h) {
        is HintInlayHighlighterModel -> h.relatesToPrecedingText
         is ConstrainedInlayHighlighterModel -> h.relatesToPrecedingText() ?: false
         else -> false
      }
      val offset = shifter.shiftOnePoint(version, h.start, isStickingToRight)
      // The shifter reports a lost point as -1, which becomes null and later fails validation.
      if(offset == -1) null else TextRange(offset, offset)
    }
    else {
      val initialRange = TextRange(h.start, h.end)
      // Greedy flags decide whether text typed at either edge joins the range, for example a range
      // 10..15 with text inserted at 15.
      shifter.shiftRange(version, initialRange, h.properties.isVerifiable, h.isGreedyToLeft, h.isGreedyToRight)
    }
  }



  /**
   * Returns from inside the lambda, so the run block executes only when correctedRange is null.
   */
  private fun HighlighterModel.validate(correctedRange: TextRange?) : Boolean {
    correctedRange?.also {
      // A range that shifted past either end of the current text is rejected with an error rather
      // than clamped.
      return if (it.startOffset < 0 || it.endOffset > document.textLength) {
        LOG.error("Corrected range:$it for highlighter:${this.prettyPrint()},text:\"${this.textToHighlight}\"} " +
          "is shifted out of the document (0,${document.textLength})")
        false
      } else if (this.properties.isVerifiable) this.checkHighlighterText(it) else true
    }
    ?: run {
      LOG.debug("Received invalid highlighter. Unrolling ${this.prettyPrint()}")
      return false
    }
  }

  private fun HighlighterModel.checkHighlighterText(correctedRange: TextRange): Boolean {
    val highlighterText = this.textToHighlight
    // Without expected text there is nothing to compare, so the range is accepted.
    if (highlighterText.isNullOrBlank()) return true

    // Keeps subSequence within the document even if called without validate's bounds check.
    if (correctedRange.endOffset > document.textLength) return false
    val ideaDocumentText = document.immutableCharSequence.subSequence(correctedRange.startOffset, correctedRange.endOffset)

    // The comparison is exact and case-sensitive; a mismatch logs both document versions to show
    // how far they diverged.
    return (highlighterText.contentEquals(ideaDocumentText)).also {
      if (!it) {
        val docVersion = documentSynchronizer.version
        val highlighterVersion = this.documentVersion
        LOG.error("Highlighter ${this.prettyPrint()} is applied to the wrong text.\n Versions: document=$docVersion highlighter=$highlighterVersion" +
          "\nText: \nbackend=\"$highlighterText\"\n" +
          "frontend=\"$ideaDocumentText\"")
      }
    }
  }

  fun shrinkHistory(){
    shifter.shrinkHistory()
  }


  /**
   * Null means the constraints are not horizontal; the caller treats it as false.
   */
  private fun ConstrainedInlayHighlighterModel.relatesToPrecedingText(): Boolean? {
    val constraints: InlayConstraintsModel = constraints
    return (constraints as? HorizontalConstraintsModel)?.relatesToPrecedingText
  }
}
