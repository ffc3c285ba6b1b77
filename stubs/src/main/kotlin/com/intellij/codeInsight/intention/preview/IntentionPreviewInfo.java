// Stand-in for the host platform's preview of an intention action: nothing, or HTML to show.
package com.intellij.codeInsight.intention.preview;

public interface IntentionPreviewInfo {
  IntentionPreviewInfo EMPTY = new IntentionPreviewInfo() {};

  final class Html implements IntentionPreviewInfo {
    private final String content;

    public Html(String content) { this.content = content; }

    public String content() { return content; }
  }
}
