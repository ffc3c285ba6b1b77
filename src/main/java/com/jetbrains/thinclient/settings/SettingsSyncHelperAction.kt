/*
 * Developer action that asks for a class name, remembers the last entry per project, and looks the
 * class up in the project's all-scope. It then logs an indented tree of that class and its nested
 * members. The tree recurses into child fields, methods, classes and class-literal expressions.
 * Each level adds two spaces, and the line also shows the element's name and its final or abstract
 * modifiers where these apply.
 */
package com.jetbrains.thinclient.settings

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassObjectAccessExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock

private val logger = logger<SettingsSyncHelperAction>()

class SettingsSyncHelperAction : AnAction() {
  
  companion object {
    @Service(Service.Level.PROJECT)
    private class LastChosenClassOrInterfaceState : BaseState() {
      var lastChosenClassOrInterface by string()
    }
  }
  
  // update only checks whether a project exists, so it runs on a background thread.
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val lastChosen = project.service<LastChosenClassOrInterfaceState>()
    
    val dialog = SettingsSyncHelperActionActionPerformedInputDialogClosure(project, lastChosen.lastChosenClassOrInterface ?: "")
    if (dialog.showAndGet()) {
      val text = dialog.inputString
      // A cancelled dialog, or empty or blank input, leaves the remembered value as it was and
      // searches nothing.
      if (text.isNullOrBlank()) return
      lastChosen.lastChosenClassOrInterface = text

      findMembers(project, text)
    }
  }

  private fun findMembers(project: Project, clazz: String) {
    val scope = GlobalSearchScope.allScope(project)
    // findClass looks up a qualified name. A null result is logged as not found instead of
    // printed.
    val parent = JavaPsiFacade.getInstance(project).findClass(clazz, scope)

    if (parent == null) logger.info("Cannot find $clazz in $scope")
    else logger.info(recursivePrint(parent, 0))
  }

  @RequiresReadLock
  private fun recursivePrint(element: PsiElement, indent: Int): String {
    return buildString {
      buildRecursive(element, indent)
    }
  }

  @RequiresReadLock
  private fun StringBuilder.buildRecursive(element: PsiElement, indent: Int) {
    // Depth 2 gives four leading spaces, so a method of a nested class prints two spaces deeper
    // than that class.
    repeat(indent * 2) { append(' ') }
    append(element)

    if (element is PsiNameIdentifierOwner) {
      append(' ').append(element.name)
    }
    if (element is PsiClass) {
      if (element.hasModifierProperty(PsiModifier.FINAL)) append(" final")
      if (element.hasModifierProperty(PsiModifier.ABSTRACT)) append(" abstract")
    }
    append('\n')
    // Only direct children of the listed types are taken. Each child is rendered in its own
    // builder at indent + 1 and joined with no separator, because every rendered line already ends
    // in a newline.
    PsiTreeUtil.getChildrenOfAnyType<PsiElement>(element,
      PsiClassObjectAccessExpression::class.java, PsiField::class.java, PsiMethod::class.java, PsiClass::class.java)
      .joinTo(this, "") { recursivePrint(it, indent + 1) }
  }
}
