// Stand-in for the host platform's UI gap sizes.
package com.intellij.ui.dsl.builder

enum class BottomGap { NONE, MEDIUM }
