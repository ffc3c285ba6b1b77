// Stand-in for the host platform's descriptor of a backend's machine, reached over the protocol.
package com.intellij.rd.eel.rpc

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelOsFamily

data class RdEelDescriptor(override val osFamily: EelOsFamily, val machineId: String) : EelDescriptor {
  override val machine: EelMachine
    get() = object : EelMachine {
      override val name = machineId
      override fun toString() = "RdEelMachine($machineId, $osFamily)"
    }
}
