/*
 * Checks the PSI the client builds for a remote file. The file is a ThinClientPsiFile in
 * ThinClientLanguage, and its tree has one ThinClientPsiElement that holds the whole text.
 * Visitors reach only the file, the lexer gives the whole range as one token, and asking for a
 * parser throws.
 */
package com.jetbrains.thinclient.psi

import com.intellij.lang.LanguageParserDefinitions
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.PsiFileImpl
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.fs.ThinClientLanguage
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ThinClientParserDefinitionTest {
  @Test
  fun `the PSI of a remote file is one opaque element that holds its text`() {
    val client = TestClient()
    val path = client.folder.resolve("Main.kt")
    Files.writeString(path, "fun main() = println(\"hi\")")
    val project = client.project()
    // The path is given to the file manager with forward slashes, so backslashes from a Windows
    // path are converted first.
    val file = runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(path.toString().replace('\\', '/'), false) }!!

    val psi = client.onEdt { PsiManager.getInstance(project).findFile(file)!! }
    assertTrue(psi is ThinClientPsiFile)
    assertEquals(ThinClientLanguage, psi.language)
    // single() fails unless the file node has exactly one child.
    val element = (psi as PsiFileImpl).node.children.single()
    assertTrue(element is ThinClientPsiElement)
    assertEquals(ThinClientElementTypes.ELEMENT, element.elementType)
    assertEquals("fun main() = println(\"hi\")", element.text)

    // Visitors see the file and nothing inside it.
    val visited = mutableListOf<String>()
    psi.accept(object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        visited.add("element")
      }

      override fun visitFile(file: PsiFile) {
        visited.add("file")
      }
    })
    assertEquals(listOf("file"), visited)

    // The lexer gives the whole text as one token; nothing parses a remote file.
    val definition = LanguageParserDefinitions.forLanguage(ThinClientLanguage)!!
    val lexer = definition.createLexer(project)
    // The lexer is started on abc over the range 0 to 3 with initial state 0.
    lexer.start("abc", 0, 3, 0)
    // The one token covers offsets 0 to 3, the whole buffer.
    assertEquals(ThinClientElementTypes.ELEMENT to (0 to 3), lexer.getTokenType() to (lexer.getTokenStart() to lexer.getTokenEnd()))
    lexer.advance()
    // After that token the lexer is at the end, so the token type is null.
    assertNull(lexer.getTokenType())
    // createParser for this language throws IllegalStateException instead of returning a parser.
    assertThrows(IllegalStateException::class.java) { definition.createParser(project) }
    client.stop()
  }
}
