/*
 * Represents a directory by its path alone, as a PsiDirectory with no parent, no children and no
 * backing file system. The path is normalized once, and the name and the virtual file are both
 * derived from it. Every lookup of files or subdirectories comes back null or empty.
 */
package com.jetbrains.thinclient.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.impl.FakePsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.PathUtil

class ThinClientPsiDirectory(
  private val projectImpl: Project,
  path: String
) : FakePsiElement(), PsiDirectory {

  /**
   * Backslashes become forward slashes, e.g. "C:\a\b" becomes "C:/a/b"; getName and getVirtualFile
   * both read this value.
   */
  val systemIndependentPath: String = PathUtil.toSystemIndependentName(path)

  override fun getName(): String {
    // Last path segment, e.g. "/x/y/proj" gives "proj".
    return PathUtil.getFileName(systemIndependentPath)
  }

  override fun getProject(): Project = projectImpl

  /**
   * Always valid, since no underlying file exists whose removal could invalidate it.
   */
  override fun isValid(): Boolean = true

  override fun isDirectory(): Boolean = true

  /**
   * Builds a new LightVirtualFile on each call, so two calls return different objects; each one
   * reports the full normalized path and says it is a directory.
   */
  override fun getVirtualFile(): LightVirtualFile {
    val path = systemIndependentPath
    // in-memory stand-in for the remote directory
    return object : LightVirtualFile(PathUtil.getFileName(path)) {
      override fun getPath(): String = path
      override fun isDirectory(): Boolean = true
    }
  }

  override fun getContainingFile(): Nothing? = null

  /**
   * With no parent, any walk up the tree stops at this directory.
   */
  override fun getParentDirectory(): PsiDirectory? = null

  override fun getParent(): PsiDirectory? {
    return null
  }

  override fun findSubdirectory(name: String): PsiDirectory? {
    return null
  }

  override fun findFile(name: String): PsiFile? {
    return null
  }

  override fun getSubdirectories(): Array<out PsiDirectory?> = emptyArray()

  override fun getFiles(): Array<out PsiFile?> {
    return emptyArray()
  }

  override fun getFiles(scope: GlobalSearchScope): Array<out PsiFile?> {
    return emptyArray()
  }

  override fun createFile(name: String): Nothing {
    TODO("not implemented")
  }

  override fun checkCreateFile(name: String): Nothing {
    TODO("not implemented")
  }

  override fun createSubdirectory(name: String): Nothing {
    TODO("not implemented")
  }

  override fun checkCreateSubdirectory(name: String): Nothing {
    TODO("not implemented")
  }

  override fun copyFileFrom(newName: String, originalFile: PsiFile): Nothing {
    TODO("not implemented")
  }

  override fun checkSetName(name: String?): Nothing {
    TODO("not implemented")
  }

  /**
   * Visits no children and returns true, so the caller treats the walk as finished normally.
   */
  override fun processChildren(processor: PsiElementProcessor<in PsiFileSystemItem>): Boolean {
    return true
  }
}
