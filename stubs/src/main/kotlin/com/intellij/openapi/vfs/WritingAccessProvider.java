// Stand-in for the host platform's writing access providers (extension point "com.intellij.writingAccessProvider", made per project): asked for write access to files before they are changed.
package com.intellij.openapi.vfs;

import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.project.Project;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import javax.swing.event.HyperlinkListener;

public abstract class WritingAccessProvider {
  /** Asks for write access to the files; answers the files that are still not writable. */
  public Collection<VirtualFile> requestWriting(Collection<VirtualFile> files) {
    return Collections.emptyList();
  }

  public boolean isPotentiallyWritable(VirtualFile file) {
    return true;
  }

  /** Why the files are not writable, as the user is told. */
  public String getReadOnlyMessage() {
    return "The file is read-only";
  }

  /** Follows the links of the read-only message; null: it has none. */
  public HyperlinkListener getHyperlinkListener() {
    return null;
  }

  /** The project's providers; none without a project. */
  public static List<WritingAccessProvider> getProviders(Project project) {
    return project == null ? Collections.emptyList() : ExtensionsArea.INSTANCE.getProjectExtensions(EP_NAME, project);
  }

  private static final String EP_NAME = "com.intellij.writingAccessProvider";
}
