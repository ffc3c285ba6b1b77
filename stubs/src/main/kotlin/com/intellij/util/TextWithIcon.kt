// Stand-in for the host platform's text with an icon.
package com.intellij.util

data class TextWithIcon(val text: String, val icon: javax.swing.Icon?)
