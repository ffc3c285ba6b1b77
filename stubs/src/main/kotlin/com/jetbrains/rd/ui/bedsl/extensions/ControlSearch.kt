// Stand-in for the protocol UI's search among backend-defined controls.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl

/** The control itself or its first descendant, depth first, whose control id is the one given. */
fun BeControl.tryGetBeControlById(id: String): BeControl? =
  if (controlId.value == id) this else children.firstNotNullOfOrNull { it.tryGetBeControlById(id) }
