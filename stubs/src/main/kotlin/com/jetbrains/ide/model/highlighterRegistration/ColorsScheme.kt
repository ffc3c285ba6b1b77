// Stand-in for the highlighting protocol model's colour-scheme entries: colour keys, colours and
// text attributes as plain data.
package com.jetbrains.ide.model.highlighterRegistration

import com.jetbrains.rd.ide.model.RdColor

data class ColorKeyModel(val externalName: String)

/** A colour of a scheme: inherited from the parent scheme, or this colour (null: explicitly none). */
data class ColorsSchemeColorEntry(val key: ColorKeyModel, val isInherited: Boolean, val color: RdColor?)

data class TextAttributesModel(val foreground: RdColor?, val background: RdColor?, val effectColor: RdColor?, val fontType: Int)
