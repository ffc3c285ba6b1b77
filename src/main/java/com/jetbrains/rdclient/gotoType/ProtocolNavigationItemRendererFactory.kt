/*
 * Supplies the right-hand module text and icon for protocol navigation items: the item's glyph
 * text after a leading space, and its glyph icon.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.ide.util.ModuleRendererFactory
import com.intellij.util.TextWithIcon

class ProtocolNavigationItemRendererFactory : ModuleRendererFactory() {
    override fun handles(element: Any?) = element is ProtocolNavigationItem

    override fun getModuleTextWithIcon(element: Any?): TextWithIcon {
        val value = element as ProtocolNavigationItem
        val textWithIcon = TextWithIcon(" " + value.searchItemData.glyphText, value.glyphIcon)
        return textWithIcon
    }
}
