// Stand-in for the protocol models of a solution's tool windows, goto lists and code structure: each
// is one model per solution, created on first use.
package com.jetbrains.rd.ide.model

class ToolWindowModel

class GotoModel

class CodeStructureTreeModel

fun Solution.getToolWindowModel(): ToolWindowModel = getOrCreateExtension(ToolWindowModel::class, ::ToolWindowModel)

fun Solution.getGotoModel(): GotoModel = getOrCreateExtension(GotoModel::class, ::GotoModel)

fun Solution.getCodeStructureTreeModel(): CodeStructureTreeModel = getOrCreateExtension(CodeStructureTreeModel::class, ::CodeStructureTreeModel)
