// Stand-in for the host platform's renderers of the module (or location) of a list item, at its right.
package com.intellij.ide.util

import com.intellij.util.TextWithIcon

abstract class ModuleRendererFactory {
  abstract fun handles(element: Any?): Boolean
  abstract fun getModuleTextWithIcon(element: Any?): TextWithIcon?
}
