// Stand-in for the host platform's extended keymap manager, the service behind KeymapManager.
package com.intellij.openapi.keymap.ex

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.keymap.KeymapManager

@Service
class KeymapManagerEx : KeymapManager() {
  companion object {
    @JvmStatic
    fun getInstanceEx(): KeymapManagerEx = service()
  }
}
