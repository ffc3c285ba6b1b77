// Stand-in for the remote-development platform's shifting of offsets: an offset into an older
// version of a document, moved over the changes made since, to the current text.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion

interface IDocumentRangeShifter {
  /**
   * The offset into the document at [version], moved to the current version; an insertion at the
   * offset moves it when [forward]; -1 when the version is unknown.
   */
  fun shiftOnePoint(version: AbstractDocumentVersion, offset: Int, forward: Boolean): Int

  /**
   * The range into the document at [version], moved to the current version; text inserted at an end
   * joins the range when it is greedy there; null when the version is unknown, the range is lost,
   * or, for a [verifiable] range (one whose text is checked), a change touched its text.
   */
  fun shiftRange(version: AbstractDocumentVersion, range: TextRange, verifiable: Boolean, greedyToLeft: Boolean, greedyToRight: Boolean): TextRange?

  /** Forgets the changes up to the current version, unless the document log holds them back. */
  fun shrinkHistory()
}
