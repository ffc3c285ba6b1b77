// Stand-in for the host platform's order of settings pages.
package com.intellij.psi.codeStyle

enum class DisplayPriority { GENERAL_SETTINGS, FONT_SETTINGS, COMMON_SETTINGS, CODE_SETTINGS, KEY_LANGUAGE_SETTINGS, LANGUAGE_SETTINGS, OTHER_SETTINGS }
