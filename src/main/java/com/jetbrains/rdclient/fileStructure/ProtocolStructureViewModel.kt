/*
 * Adapts a structure tree pushed from FrontendFileStructureHost into the IDE structure view model
 * for one editor. The root element lives in the editor's user data and starts as a "loading"
 * placeholder; each accepted structure update replaces its children and then notifies the model
 * listeners. Caret tracking through the editor factory's multicaster is registered when the first
 * position listener is added and released when the set empties. The current element is found by
 * descending through children by offset. dispose ends the subscription made in init and drops the
 * caret registration and all listeners.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.ide.structureView.FileEditorPositionListener
import com.intellij.ide.structureView.ModelListener
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.Filter
import com.intellij.ide.util.treeView.smartTree.Grouper
import com.intellij.ide.util.treeView.smartTree.NodeProvider
import com.intellij.ide.util.treeView.smartTree.ProvidingTreeModel
import com.intellij.ide.util.treeView.smartTree.Sorter
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vcs.ElementStatusTracker
import com.intellij.openapi.vcs.FileStatus
import com.intellij.psi.PsiElement
import com.jetbrains.rd.ide.model.CodeStructureTreeNode
import com.jetbrains.rd.ide.model.StructureTimestamp
import com.jetbrains.rd.ide.model.StructureType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.editors.getPsiFile

class ProtocolStructureViewModel(val editor: Editor,
                                 val project: Project,
                                 private val myFilters: Array<Filter>,
                                 private val mySorters: Array<Sorter>,
                                 private val myNodeProviders: Collection<NodeProvider<*>> = emptyList()
) : StructureViewModel,
    StructureViewModel.ElementInfoProvider,
    StructureViewModel.ExpandInfoProvider,
    ProvidingTreeModel {
    companion object {
        /**
         * The root is stored on the editor under this key, so every model created for the same
         * editor reads and updates one shared root.
         */
        val structureTreeKey = Key<ProtocolStructureViewTreeElement>("structureTreeKey")
    }

    private val myStructureHost = FrontendFileStructureHost.getInstance(project)
    /**
     * Bounds the structureTree subscription made in init; dispose terminates it.
     */
    private val myLifetimeDef = LifetimeDefinition()
    private val myModelListeners = hashSetOf<ModelListener>()

    val myEditorPositionListeners = hashSetOf<FileEditorPositionListener>()
    private var myEditorCaretListenerDisposable: Disposable? = null
    var myCurrentEditorElement: Any? = null

    /**
     * The multicaster reports caret moves from all editors, so events are filtered to this model's
     * editor before the current element is recomputed and each position listener is told.
     */
    private val myEditorCaretListener = object : CaretListener {
        override fun caretPositionChanged(e: CaretEvent) {
            if (e.editor == editor) {
                val root = getOrCreateRoot()
                myCurrentEditorElement = findEditorElement(root, e.caret!!.offset)
                for (listener in myEditorPositionListeners) {
                    listener.onCurrentElementChanged()
                }
            }
        }
    }

    override fun getElementStatus(element: Any): FileStatus {
        // Only PSI elements inside this editor's own PSI file get a VCS status from
        // ElementStatusTracker; anything else reports NOT_CHANGED.
        if (element !is PsiElement) return FileStatus.NOT_CHANGED
        val psiFile = editor.getPsiFile() ?: return FileStatus.NOT_CHANGED
        if (element.containingFile != psiFile) return FileStatus.NOT_CHANGED
        return ElementStatusTracker.getInstance(psiFile.project).getElementStatus(element)
    }

    override fun isAlwaysShowsPlus(element: StructureViewTreeElement?): Boolean {
        return !isAlwaysLeaf(element)
    }

    /**
     * The element is cast to ProtocolStructureViewTreeElement; a node is a leaf exactly when it
     * has no children, and isAlwaysShowsPlus returns the negation.
     */
    override fun isAlwaysLeaf(element: StructureViewTreeElement?): Boolean {
        return (element as ProtocolStructureViewTreeElement).children.isEmpty()
    }

    private fun getOrCreateRoot(): ProtocolStructureViewTreeElement {
        // Reuses the editor's stored root, or creates a placeholder with zero offsets and
        // "loading" texts and stores it, so later calls and onStructureTreeChanged work on that
        // same object.
        return editor.getUserData(structureTreeKey)
            ?: ProtocolStructureViewTreeElement(
                null,
                CodeStructureTreeNode(0, listOf(), listOf(), listOf(), false, 0, 0, "loading", "loading", null, null, false),
                arrayOf(),
                project,
                null,
                null
            ).also {
                editor.putUserData(
                    structureTreeKey,
                    it
                )
            }
    }

    private fun setRoot(value: ProtocolStructureViewTreeElement) {
        editor.putUserData(structureTreeKey, value)
    }

    override fun getCurrentEditorElement(): Any? {
        return findEditorElement(getOrCreateRoot(), editor.caretModel.offset)
    }

    // Descends into the last child that starts at or before the offset
    private fun findEditorElement(tree: ProtocolStructureViewTreeElement, offset: Int): Any? {
        // Example: with children at offsets 0, 40 and 90 and the caret at 50, the candidates are 0
        // and 40, so the child at 40 is chosen and searched again; when no child qualifies, this
        // node's own value is returned.
        val firstChild = tree.children
            .filter { it.offset <= offset }
            .maxByOrNull { it.offset }
        if (firstChild != null) return findEditorElement(firstChild, offset)
        return tree.value
    }

    override fun addEditorPositionListener(listener: FileEditorPositionListener) {
        // The caret listener is tied to a fresh Disposable when the first position listener
        // arrives, so removal or dispose can unregister it.
        if (myEditorPositionListeners.isEmpty()) {
            myEditorCaretListenerDisposable = Disposer.newDisposable()
            EditorFactory.getInstance().eventMulticaster.addCaretListener(
                myEditorCaretListener,
                myEditorCaretListenerDisposable!!
            )
        }
        myEditorPositionListeners.add(listener)
    }

    override fun removeEditorPositionListener(listener: FileEditorPositionListener) {
        myEditorPositionListeners.remove(listener)
        // Once the last position listener is gone, disposing the Disposable unregisters the caret
        // listener.
        if (myEditorPositionListeners.isEmpty()) {
            Disposer.dispose(myEditorCaretListenerDisposable!!)
            myEditorCaretListenerDisposable = null
        }
    }

    override fun addModelListener(modelListener: ModelListener) {
        myModelListeners.add(modelListener)
    }

    override fun removeModelListener(modelListener: ModelListener) {
        myModelListeners.remove(modelListener)
    }

    override fun getRoot(): StructureViewTreeElement {
        return getOrCreateRoot()
    }

    override fun dispose() {
        // The Disposable is null when no position listener was ever added or the last one was
        // removed.
        myEditorCaretListenerDisposable?.also { Disposer.dispose(it) }
        myLifetimeDef.terminate()
        myModelListeners.clear()
        myEditorPositionListeners.clear()
    }

    override fun shouldEnterElement(element: Any?): Boolean {
        return true
    }

    override fun getGroupers(): Array<Grouper> {
        return arrayOf()
    }

    override fun getSorters(): Array<Sorter> {
        return mySorters
    }

    override fun getFilters(): Array<Filter> {
        return myFilters
    }

    override fun getNodeProviders(): Collection<NodeProvider<*>> {
        return myNodeProviders
    }

    override fun isEnabled(provider: NodeProvider<*>): Boolean {
        // Node providers are never reported as enabled.
        return false
    }

    override fun isAutoExpand(element: StructureViewTreeElement): Boolean {
        element as ProtocolStructureViewTreeElement
        // Nodes without an icon or with exactly one child always expand; otherwise a node expands
        // only when it appears among the top-level nodes of its code tree's current value.
        if (element.protocolTreeNode.icon == null || element.protocolTreeNode.children.size == 1) {
            return true
        }
        return element.codeTree
            ?.treeNodes
            ?.valueOrNull
            ?.treeNodes
            ?.contains(element.protocolTreeNode) == true
    }

    override fun isSmartExpand(): Boolean {
        return false
    }

    private fun onStructureTreeChanged(it: Triple<StructureType, ProtocolStructureViewTreeElement, StructureTimestamp?>) {
        // Local structures are ignored. An update with a documentId is applied only when it
        // matches this editor's text control document, while a null documentId applies to any
        // editor.
        if (it.first == StructureType.Local) return
        val textControlId = editor.textControlId ?: return
        val structure = it.second
        if (structure.documentId != null && textControlId.documentId != structure.documentId) return
        // Children are copied into the existing root rather than replacing it, so the object
        // already handed out by getRoot stays current.
        getOrCreateRoot().children = structure.children
        myModelListeners.forEach { listener -> listener.onModelChanged() }
    }

    init {
        // The subscription stays active until dispose terminates myLifetimeDef.
        myStructureHost.structureTree.advise(myLifetimeDef.lifetime, ::onStructureTreeChanged)
    }
}
