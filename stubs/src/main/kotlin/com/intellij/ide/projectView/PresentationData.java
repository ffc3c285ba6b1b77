// Stand-in for the host platform's node presentation: the text, its coloured pieces and the icon.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.PresentableNodeDescriptor;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PresentationData {
  private String myPresentableText;
  private Icon myIcon;
  private final List<PresentableNodeDescriptor.ColoredFragment> myColoredText = new ArrayList<>();

  /** The plain text, else the coloured pieces joined. */
  public String getPresentableText() {
    // Unlike the platform's, which returns only the set text, this stub joins the coloured pieces
    // when no text was set.
    if (myPresentableText != null || myColoredText.isEmpty()) return myPresentableText;
    StringBuilder text = new StringBuilder();
    for (PresentableNodeDescriptor.ColoredFragment fragment : myColoredText) text.append(fragment.getText());
    return text.toString();
  }

  public void setPresentableText(String text) {
    myPresentableText = text;
  }

  public Icon getIcon(boolean open) {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  public void addText(PresentableNodeDescriptor.ColoredFragment fragment) {
    myColoredText.add(fragment);
  }

  public List<PresentableNodeDescriptor.ColoredFragment> getColoredText() {
    return myColoredText;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof PresentationData data && Objects.equals(data.myPresentableText, myPresentableText) &&
           Objects.equals(data.myIcon, myIcon) && data.myColoredText.equals(myColoredText);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myPresentableText, myColoredText);
  }
}
