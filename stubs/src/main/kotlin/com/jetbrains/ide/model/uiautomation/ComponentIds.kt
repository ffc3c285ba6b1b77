// Stand-in for the protocol model of component ids: how either side names a component of the UI
// (an editor, a tool window, a dialog...) for the other.
package com.jetbrains.ide.model.uiautomation

import java.io.Serializable

abstract class ComponentId : Serializable
