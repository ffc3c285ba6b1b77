package com.jetbrains.rdclient.codeVision

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.util.messages.Topic
import org.jetbrains.annotations.ApiStatus

/**
 * For internal usage only.
 * Listener that is notified whenever a highlighter is added, updated or removed in the code vision markup of an editor.
 */
@ApiStatus.Internal
interface FrontendCodeVisionEditorMarkupPokerListener {

  /**
   * Called for each added, updated or removed highlighter, including highlighters that carry no
   * code vision entry.
   */
  fun onMarkupChanged(editor: Editor, highlighter: RangeHighlighterEx)

  companion object {
    // Project-level topic whose messages are not broadcast to parent or child buses.
    @Topic.ProjectLevel
    val TOPIC: Topic<FrontendCodeVisionEditorMarkupPokerListener> =
      Topic(FrontendCodeVisionEditorMarkupPokerListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}
