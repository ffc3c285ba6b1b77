// Stand-in for the protocol model of the backend's shell: icons the backend computes later (sent when
// ready, reclaimed when it drops them) and the image data of its image icons.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.marshaller.DeferredIconMarshaller
import com.jetbrains.rd.util.reactive.Signal

class ShellModel {
  val deferredIconReady = Signal<DeferredIconCalculationResult>()

  /** The ids of deferred icons the backend dropped. */
  val deferredIconsReclaimed = Signal<List<Long>>()
  val loadIconSources = RdCall<IconId, ImageIconSources?>()
}

val IProtocol.shellModel: ShellModel get() = getOrCreateExtension(ShellModel::class, ::ShellModel)

/** An icon the backend computes later; until then the base icon stands for it. */
class DeferredIconModel(val id: Long, val baseIcon: IconModel?) : IconModel() {
  init {
    DeferredIconMarshaller.read(this)
  }
}

data class DeferredIconCalculationResult(val id: Long, val icon: IconModel?)

/** The image of an icon, as the backend has it (PNG bytes). */
class ImageIconSources(val png: ByteArray)
