// Stand-in for the host platform's tree node: a value of a project, its parent, and the
// presentation that its update fills; the tree asks it for its children.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.util.Collection;
import java.util.Objects;

/**
 * Two nodes are equal when they are of the same class and hold equal values. Update fills a fresh
 * presentation and answers whether it differs from the last one. Navigation is off, since
 * canNavigate answers false and navigate does nothing.
 */
public abstract class AbstractTreeNode<T> implements Navigatable {
  protected final Project myProject;
  private final T myValue;
  private AbstractTreeNode<?> myParent;
  private PresentationData myPresentation = new PresentationData();

  protected AbstractTreeNode(Project project, T value) {
    myProject = project;
    myValue = value;
  }

  public abstract Collection<? extends AbstractTreeNode<?>> getChildren();

  protected abstract void update(PresentationData presentation);

  /** Fills a new presentation; answers whether it differs from the one before. */
  public boolean update() {
    PresentationData presentation = new PresentationData();
    update(presentation);
    boolean changed = !presentation.equals(myPresentation);
    myPresentation = presentation;
    return changed;
  }

  public PresentationData getPresentation() {
    return myPresentation;
  }

  public Project getProject() {
    return myProject;
  }

  public T getValue() {
    return myValue;
  }

  public AbstractTreeNode<?> getParent() {
    return myParent;
  }

  public void setParent(AbstractTreeNode<?> parent) {
    myParent = parent;
  }

  public String getName() {
    return myPresentation.getPresentableText();
  }

  public VirtualFile getVirtualFile() {
    return null;
  }

  public FileStatus getFileStatus() {
    return FileStatus.NOT_CHANGED;
  }

  public String getTestPresentation() {
    return getName();
  }

  public boolean isAlwaysLeaf() {
    return false;
  }

  public boolean isAlwaysShowPlus() {
    return false;
  }

  public boolean isAlwaysExpand() {
    return false;
  }

  public boolean expandOnDoubleClick() {
    return true;
  }

  public boolean hasProblemFileBeneath() {
    return false;
  }

  @Override
  public boolean canNavigate() {
    return false;
  }

  @Override
  public boolean canNavigateToSource() {
    return false;
  }

  @Override
  public void navigate(boolean requestFocus) {
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && Objects.equals(((AbstractTreeNode<?>)other).myValue, myValue);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myValue);
  }

  @Override
  public String toString() {
    return getName();
  }
}
