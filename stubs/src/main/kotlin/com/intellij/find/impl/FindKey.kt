// Stand-in for the host platform's switch of Find in Files to its split (frontend and backend) form;
// off unless the registry key "find.in.files.split" is set.
package com.intellij.find.impl

import com.intellij.openapi.util.registry.Registry

object FindKey {
  @JvmStatic
  fun isEnabled(): Boolean = Registry.`is`("find.in.files.split", false)
}
