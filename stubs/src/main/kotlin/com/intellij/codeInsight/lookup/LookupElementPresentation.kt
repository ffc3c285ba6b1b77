// Stand-in for the host platform's presentation of a completion item.
package com.intellij.codeInsight.lookup

class LookupElementPresentation {
  var itemText: String? = null
  var typeText: String? = null
  var icon: javax.swing.Icon? = null
}
