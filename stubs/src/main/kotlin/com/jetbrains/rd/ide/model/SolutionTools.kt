// Stand-in for the protocol models of a solution's tool windows, goto lists and code structure: each
// is one model per solution, created on first use.
package com.jetbrains.rd.ide.model

class ToolWindowModel {
  /** The backend's tool windows, by id. */
  val availableToolWindows = com.jetbrains.rd.util.reactive.ViewableMap<String, BeIdeaToolWindow>()

  /** Where each client (by its id) is: which tool window and tab it looks at. */
  val activeClients = com.jetbrains.rd.util.reactive.ViewableMap<String, RdActiveToolWindow>()

  /** The id of the tool window active on this side. */
  val active = com.jetbrains.rd.util.reactive.Property<String?>(null)
}

class GotoModel {
  /** The goto popups open on the frontend, by kind. */
  val searchPopups = com.jetbrains.rd.util.reactive.ViewableMap<GotoKey, SearchPopup>()
}

/** The code structure of the file in the frontend's selected editor, as the backend sends it. */
class CodeStructureTreeModel {
  val treeNodes = com.jetbrains.rd.util.reactive.OptProperty<CodeStructureTreeNodesList>()
  val toolWindowVisible = com.jetbrains.rd.util.reactive.OptProperty<Boolean>()
  val navigateTo = com.jetbrains.rd.util.reactive.Signal<CodeStructureNavigateTo>()
}

/** A structure computed by the frontend itself (Local) or by the backend. */
enum class StructureType { Local, Backend }

/** Which document (and version of it) a structure is of. */
data class StructureTimestamp(val documentId: RdDocumentId?, val version: Int = 0)

/** The nodes of a structure, its root first; a node names its children by their indices. */
class CodeStructureTreeNodesList(val structureType: StructureType, val treeNodes: List<CodeStructureTreeNode>, val documentTimestamp: StructureTimestamp?)

data class CodeStructureTreeNode(
  val id: Int,
  val children: List<Int>,
  val filters: List<String>,
  val searchableTexts: List<String>,
  val navigable: Boolean,
  val offset: Int,
  val endOffset: Int,
  val name: String,
  val shortName: String,
  val icon: IconModel?,
  val declarationRange: RdTextRange?,
  val isFromRelatedFile: Boolean,
)

data class CodeStructureNavigateTo(val id: Int, val requestFocus: Boolean)

fun Solution.getToolWindowModel(): ToolWindowModel = getOrCreateExtension(ToolWindowModel::class, ::ToolWindowModel)

fun Solution.getGotoModel(): GotoModel = getOrCreateExtension(GotoModel::class, ::GotoModel)

fun Solution.getCodeStructureTreeModel(): CodeStructureTreeModel = getOrCreateExtension(CodeStructureTreeModel::class, ::CodeStructureTreeModel)
