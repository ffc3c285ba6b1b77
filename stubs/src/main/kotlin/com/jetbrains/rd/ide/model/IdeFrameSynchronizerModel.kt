// Stand-in for the protocol model that keeps the backend's idea of a project's frame in step with
// the frontend's: the input events the frontend passes on to the backend's frame.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

class IdeFrameSynchronizerModel {
  val transferEvent = Signal<LxEvent>()
}
