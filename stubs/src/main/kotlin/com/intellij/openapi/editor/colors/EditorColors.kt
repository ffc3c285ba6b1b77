// Stand-in for the host platform's keys of editor colours and of the attributes of code insight.
package com.intellij.openapi.editor.colors

object EditorColors {
  @JvmField
  val CARET_ROW_COLOR: ColorKey = ColorKey.createColorKey("CARET_ROW_COLOR")

  @JvmField
  val INJECTED_LANGUAGE_FRAGMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("INJECTED_LANGUAGE_FRAGMENT")

  @JvmField
  val SEARCH_RESULT_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("SEARCH_RESULT_ATTRIBUTES")

  @JvmField
  val WRITE_SEARCH_RESULT_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("WRITE_SEARCH_RESULT_ATTRIBUTES")
}

object CodeInsightColors {
  @JvmField
  val ERRORS_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("ERRORS_ATTRIBUTES")

  @JvmField
  val WARNINGS_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("WARNINGS_ATTRIBUTES")

  @JvmField
  val WEAK_WARNING_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("WEAK_WARNING_ATTRIBUTES")

  @JvmField
  val INFORMATION_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("INFORMATION_ATTRIBUTES")

  @JvmField
  val GENERIC_SERVER_ERROR_OR_WARNING: TextAttributesKey = TextAttributesKey.createTextAttributesKey("GENERIC_SERVER_ERROR_OR_WARNING")

  @JvmField
  val NOT_USED_ELEMENT_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("NOT_USED_ELEMENT_ATTRIBUTES")

  @JvmField
  val METHOD_SEPARATORS_COLOR: ColorKey = ColorKey.createColorKey("METHOD_SEPARATORS_COLOR")
}
