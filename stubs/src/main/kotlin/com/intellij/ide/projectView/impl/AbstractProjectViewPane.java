// Stand-in for the host platform's pane of the project view: an id, a title and a weight, the
// component it creates when shown (a tree, usually), and how it selects a file.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.SelectInTarget;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import java.util.Arrays;

/**
 * A pane with no options: every supports method answers false, it has no sub-ids, and dispose does
 * nothing. The selection is read straight from myTree, giving an empty array when there is no tree
 * or nothing is selected.
 */
public abstract class AbstractProjectViewPane implements Disposable {
  protected final Project myProject;
  protected JTree myTree;
  private String mySubId;

  protected AbstractProjectViewPane(Project project) {
    myProject = project;
  }

  public abstract String getId();

  public abstract String getTitle();

  public abstract Icon getIcon();

  public abstract int getWeight();

  public abstract JComponent createComponent();

  public abstract ActionCallback updateFromRoot(boolean restoreExpandedPaths);

  public abstract void select(Object element, VirtualFile file, boolean requestFocus);

  public abstract SelectInTarget createSelectInTarget();

  public boolean isDefaultPane(Project project) {
    return false;
  }

  public String[] getSubIds() {
    return new String[0];
  }

  public String getPresentableSubIdName(String subId) {
    return subId;
  }

  public Icon getPresentableSubIdIcon(String subId) {
    return getIcon();
  }

  public String getSubId() {
    return mySubId;
  }

  public void setSubId(String subId) {
    mySubId = subId;
  }

  public JTree getTree() {
    return myTree;
  }

  /** The values of the selected nodes. */
  public Object[] getSelectedUserObjects() {
    TreePath[] paths = myTree == null ? null : myTree.getSelectionPaths();
    return paths == null ? new Object[0] : Arrays.stream(paths).map(TreePath::getLastPathComponent).toArray();
  }

  public boolean supportsManualOrder() { return false; }
  public boolean supportsAbbreviatePackageNames() { return false; }
  public boolean supportsCompactDirectories() { return false; }
  public boolean supportsFlattenModules() { return false; }
  public boolean supportsHideEmptyMiddlePackages() { return false; }
  public boolean supportsShowExcludedFiles() { return false; }
  public boolean supportsShowLibraryContents() { return false; }
  public boolean supportsShowModules() { return false; }
  public boolean supportsFoldersAlwaysOnTop() { return false; }
  public boolean supportsSortByType() { return false; }
  public boolean supportsSortByTime() { return false; }

  @Override
  public void dispose() {
  }
}
