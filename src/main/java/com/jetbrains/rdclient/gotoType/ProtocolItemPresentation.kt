/*
 * Adapts a SearchItemData to the platform ItemPresentation. It shows the first part of the display
 * text split by splitByGrayColor, gives the second part as the location, and takes the icon from
 * the model icon id.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.navigation.ItemPresentation
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.splitByGrayColor
import com.jetbrains.rd.ui.toSimpleText

import javax.swing.Icon

class ProtocolItemPresentation(val searchItemData: SearchItemData, private val shortName: String) : ItemPresentation {
  override fun getLocationString(): String? {
    // The location is hidden when the plain display text equals shortName, so a name with no extra
    // part shows no location line.
    if (searchItemData.displayText.toSimpleText() == shortName) return null
    return searchItemData.displayText.splitByGrayColor().second
  }

  override fun getIcon(unused: Boolean): Icon? {
    return searchItemData.iconId?.fromModel()
  }

  override fun getPresentableText(): String {
    return searchItemData.displayText.splitByGrayColor().first
  }
}
