/*
 * Lets a gutter icon renderer react to hover start and end.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.jetbrains.rd.ide.model.HoverEventType

interface IGutterIconRendererWithHover {
  fun onHover(hoverEvent: HoverEventType)
}
