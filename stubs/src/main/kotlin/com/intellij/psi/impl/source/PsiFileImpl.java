// Stand-in for the host platform's PSI files built from a syntax tree: the file's root node holds
// what its element type parses from the file's text.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import java.util.List;

public abstract class PsiFileImpl implements PsiFile {
  private final IElementType elementType;
  private final IElementType contentElementType;
  private final FileViewProvider viewProvider;

  protected PsiFileImpl(IElementType elementType, IElementType contentElementType, FileViewProvider provider) {
    this.elementType = elementType;
    this.contentElementType = contentElementType;
    this.viewProvider = provider;
  }

  /** The file's root node, parsed anew from the file's current text. */
  public ASTNode getNode() {
    // Each call builds a new root node and parses the text again, so nodes from two calls are
    // distinct objects; the platform's PSI file keeps one tree for the file instead.
    CharSequence text = viewProvider.getContents();
    ASTNode chameleon = new ASTNode() {
      @Override
      public IElementType getElementType() {
        return contentElementType;
      }

      @Override
      public CharSequence getChars() {
        return text;
      }
    };
    ASTNode content = contentElementType instanceof IFileElementType fileType ? fileType.parseContents(chameleon) : null;
    return new ASTNode() {
      @Override
      public IElementType getElementType() {
        return elementType;
      }

      @Override
      public CharSequence getChars() {
        return text;
      }

      @Override
      public List<ASTNode> getChildren() {
        return content == null ? List.of() : List.of(content);
      }
    };
  }

  /** The element at the offset: with no parsing, the file's whole text is one element; none outside the text. */
  @Override
  public PsiElement findElementAt(int offset) {
    int length = viewProvider.getContents().length();
    if (offset < 0 || offset >= length) return null;
    PsiFile file = this;
    // Each call gives a new element spanning the whole text, whereas the platform returns the
    // innermost leaf of the file's tree at the offset.
    return new FakePsiElement() {
      @Override
      public PsiElement getParent() {
        return file;
      }

      @Override
      public Language getLanguage() {
        return file.getLanguage();
      }

      @Override
      public TextRange getTextRange() {
        return new TextRange(0, length);
      }
    };
  }

  @Override
  public abstract FileType getFileType();

  @Override
  public FileViewProvider getViewProvider() {
    return viewProvider;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return viewProvider.getVirtualFile();
  }

  @Override
  public Project getProject() {
    return viewProvider.getManager().getProject();
  }

  @Override
  public Language getLanguage() {
    return elementType.getLanguage();
  }

  @Override
  public String getName() {
    return getVirtualFile().getName();
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public PsiElement getParent() {
    // Null in this stub, whereas the platform's PSI file gives its containing directory as its
    // parent.
    return null;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public boolean isValid() {
    return getVirtualFile().isValid();
  }

  @Override
  public String getText() {
    return viewProvider.getContents().toString();
  }

  @Override
  public boolean processChildren(PsiElementProcessor<? super PsiFileSystemItem> processor) {
    return true;
  }

  @Override
  public void checkSetName(String name) {
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getName();
  }
}
