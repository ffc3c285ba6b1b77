/*
 * Renderer that exposes the InlayInfo it was built from.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.jetbrains.rd.actions.RdInlayRenderer

interface FrontendInlayRenderer : RdInlayRenderer {
  val info: InlayInfo
}
