// Stand-in for the host platform's ways to indent a block inlay.
package com.intellij.codeInsight.hints

enum class BlockInlayIndentStrategy { INDENT_SPECIFIED_CHARACTERS_NUMBER, ATTACH_TO_FIRST_NON_BLANK_CHARACTER }
