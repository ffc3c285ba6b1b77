// Stand-in for the protocol model that keeps the backend's idea of a project's frame in step with
// the frontend's: the frame's place on the screen and its size, and the input events the frontend
// passes on to the backend's frame.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal

class IdeFrameSynchronizerModel {
  val frameLocation = OptProperty<LxPoint>()
  val frameSize = OptProperty<LxSize>()
  val transferEvent = Signal<LxEvent>()
}

val Solution.ideFrameSynchronizerModel: IdeFrameSynchronizerModel
  get() = getOrCreateExtension(IdeFrameSynchronizerModel::class, ::IdeFrameSynchronizerModel)
