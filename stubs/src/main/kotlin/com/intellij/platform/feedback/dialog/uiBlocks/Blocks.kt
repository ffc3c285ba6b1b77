// Stand-in for the host platform's blocks that a feedback dialog is built of.
package com.intellij.platform.feedback.dialog.uiBlocks

import com.intellij.ui.dsl.builder.BottomGap

interface FeedbackBlock

class H3LabelBlock(val text: String) : FeedbackBlock {
  /**
   * These blocks' builder calls ignore their argument and change nothing, whereas the platform's
   * blocks store the setting.
   */
  fun setBottomGap(gap: BottomGap) = this
}

class RegularLabelBlock(val text: String) : FeedbackBlock {
  fun setBottomGap(gap: BottomGap) = this
}

class RatingBlock(val text: String, val id: String) : FeedbackBlock {
  fun doNotRequireAnswer() = this
}

class CheckBoxItemData(val text: String, val id: String)

class CheckBoxGroupBlock(val title: String, val items: List<CheckBoxItemData>, val id: String) : FeedbackBlock {
  fun addOtherTextField(text: String) = this
}

class RadioButtonItemData(val text: String, val id: String)

class RadioButtonGroupBlock(val title: String, val items: List<RadioButtonItemData>, val id: String) : FeedbackBlock {
  fun addOtherTextField(text: String) = this
}

class TextAreaBlock(val text: String, val id: String) : FeedbackBlock {
  fun setRowSize(rows: Int) = this
}
