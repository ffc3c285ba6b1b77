// Stand-in for the split-mode connection's control frames: named messages a transport sends.
package com.intellij.platform.split.connection.protocol.channel.frame

import com.intellij.platform.split.connection.ConnectionDeclineReason

class Frame(val name: String, val reason: ConnectionDeclineReason?)

object FrameFactory {
  /** Tells the other side that its wire is ended, and why. */
  @JvmStatic
  fun createForceTerminateWireFrame(reason: ConnectionDeclineReason): Frame = Frame("ForceTerminateWire", reason)
}
