// Stand-in for the host platform's node descriptor: the coloured pieces of a node's text.
package com.intellij.ide.util.treeView;

import com.intellij.ui.SimpleTextAttributes;

/**
 * Fragments are equal by text and attributes, ignoring the tooltip, and the hash uses the text
 * alone.
 */
public abstract class PresentableNodeDescriptor {
  public static final class ColoredFragment {
    private final String myText;
    private final String myToolTip;
    private final SimpleTextAttributes myAttributes;

    public ColoredFragment(String text, String toolTip, SimpleTextAttributes attributes) {
      myText = text;
      myToolTip = toolTip;
      myAttributes = attributes;
    }

    public String getText() {
      return myText;
    }

    public String getToolTip() {
      return myToolTip;
    }

    public SimpleTextAttributes getAttributes() {
      return myAttributes;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof ColoredFragment fragment && fragment.myText.equals(myText) && java.util.Objects.equals(fragment.myAttributes, myAttributes);
    }

    @Override
    public int hashCode() {
      return myText.hashCode();
    }
  }
}
