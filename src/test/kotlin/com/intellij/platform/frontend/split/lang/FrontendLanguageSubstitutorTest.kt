/*
 * Checks that a file's PSI takes the language the backend substitutes for it when the frontend
 * knows that language. Before any substitution the file has ThinClientLanguage. An unknown
 * language falls back to the default given by a registered FrontendLanguageSubstitutionCustomizer.
 */
package com.intellij.platform.frontend.split.lang

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.fs.ThinClientLanguage
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class FrontendLanguageSubstitutorTest {
  /**
   * A language with the id Markdown is declared here, so a substitution by that id finds a
   * language on this side.
   */
  private object Markdown : Language("Markdown")

  @Test
  fun `a file gets the language the backend gives it, a default for languages this side lacks, and its PSI follows`() {
    val client = TestClient()
    val path = client.folder.resolve("notes.txt")
    Files.writeString(path, "# Notes")
    val project = client.project()
    /**
     * Backslashes are turned into forward slashes, so the path has the same form on Windows as
     * elsewhere.
     */
    val file = runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(path.toString().replace('\\', '/'), false) }!!
    val psi = PsiManager.getInstance(project)
    // Without a substitution the file has the opaque language of remote files.
    assertEquals(ThinClientLanguage, client.onEdt { psi.findFile(file)!!.language })

    // The language exists on this side too.
    assertEquals(Markdown, Language.findLanguageByID(Markdown.id))
    client.backend.files.substituteLanguage(path, "Markdown")
    /**
     * The substitution arrives asynchronously, so the test polls until the PSI file reports
     * Markdown.
     */
    waitFor { psi.findFile(file)!!.language.takeIf { it == Markdown } }

    // A language this side does not know: the customizers give a default, else the file stays opaque.
    ExtensionsArea.registerExtension(FrontendLanguageSubstitutionCustomizer.EP.name) {
      object : FrontendLanguageSubstitutionCustomizer {
        /**
         * Only names ending in .txt get Markdown, so notes.txt falls back to it while other files
         * get no default.
         */
        override fun getDefaultLanguage(file: VirtualFile, project: Project): Language? = if (file.name.endsWith(".txt")) Markdown else null
      }
    }
    client.backend.files.substituteLanguage(path, "Cobol")
    /**
     * Waiting until the holder reports the language as unknown ensures the Cobol substitution has
     * been handled before the PSI language is read.
     */
    waitFor { FrontendLanguageSubstitutionHolder.getInstance().isSubstitutedLanguageUnknown(file).takeIf { it } }
    assertEquals(Markdown, client.onEdt { psi.findFile(file)!!.language })
    client.stop()
  }
}
