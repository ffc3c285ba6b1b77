// Stand-in for the host platform's view provider of a file in one language: it builds the file's
// PSI file once, through the language's parser definition.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.nio.charset.StandardCharsets;

public class SingleRootFileViewProvider extends FileViewProvider {
  private final PsiManager manager;
  private final VirtualFile file;
  private final boolean eventSystemEnabled;
  private final Language language;
  private PsiFile psiFile;

  public SingleRootFileViewProvider(PsiManager manager, VirtualFile file, boolean eventSystemEnabled, Language language) {
    this.manager = manager;
    this.file = file;
    this.eventSystemEnabled = eventSystemEnabled;
    this.language = language;
  }

  @Override
  public PsiManager getManager() {
    return manager;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return file;
  }

  @Override
  public Language getBaseLanguage() {
    return language;
  }

  public boolean isEventSystemEnabled() {
    return eventSystemEnabled;
  }

  @Override
  public CharSequence getContents() {
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) return document.getImmutableCharSequence();
    // This always decodes as UTF-8, unlike the platform, which honours the file's charset.
    try {
      return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      return "";
    }
  }

  @Override
  public synchronized PsiFile getPsi(Language target) {
    if (target != language) return null;
    if (psiFile == null) psiFile = createFile(manager.getProject(), file, file.getFileType());
    return psiFile;
  }

  /** The PSI file of the base language; subclasses may build it otherwise. */
  protected PsiFile createFile(Project project, VirtualFile file, FileType fileType) {
    return createFile(language);
  }

  /** The PSI file that the language's parser definition creates; null when the language has none. */
  protected PsiFile createFile(Language lang) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(lang);
    return definition == null ? null : definition.createFile(this);
  }

  private static final java.util.Set<VirtualFile> NO_SIZE_LIMIT = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** Files this large get no code insight, unless their limit was lifted. */
  private static final long INTELLIGENCE_SIZE_LIMIT = 2_500_000;

  public static boolean isTooLargeForIntelligence(VirtualFile file) {
    return !NO_SIZE_LIMIT.contains(file) && file.getLength() > INTELLIGENCE_SIZE_LIMIT;
  }

  public static void doNotCheckFileSizeLimit(VirtualFile file) {
    NO_SIZE_LIMIT.add(file);
  }
}
