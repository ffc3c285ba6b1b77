package com.jetbrains.rdclient.daemon.suppressors

import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.util.reactive.ISource

/**
 * Holds back highlighters from the backend while it answers true for them; firing [flush] lets the
 * held ones through again (those still held stay back).
 */
interface HighlighterElementSuppressor {
  val flush: ISource<Unit>

  /**
   * True holds the element back; it is asked again when flush fires.
   */
  fun shouldSuppress(element: HighlighterElement): Boolean
}
