// Stand-in for the protocol models of file editors: the backend's editor tabs (composites) of a
// solution, the editors in each, the requests to open them, and the frontend's selection.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

/** The editor tab of a file; [index] tells apart tabs of one file. */
data class RdFileEditorCompositeId(val fileId: RdFileId, val index: Int)

/** An editor of a tab. */
data class RdFileEditorId(val compositeId: RdFileEditorCompositeId, val index: Int)

/** An editor that an undo step names, or none (a step of no editor). */
data class RdFileEditorIdStrict(val fileEditorId: RdFileEditorId?)

enum class OpenModeModel { DEFAULT, NEW_WINDOW, RIGHT_SPLIT }

enum class OriginKind { Frontend, Backend }

enum class FileEditorPolicyModel { NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR, HIDE_OTHER_EDITORS }

data class FileEditorProviderModel(val providerId: String, val policy: FileEditorPolicyModel)

data class OpenRequest(
  val requestFocus: Boolean,
  val selectAsCurrent: Boolean,
  val openMode: OpenModeModel?,
  val isSingletonEditorInWindow: Boolean,
  val isPinned: Boolean,
  val forceFocus: Boolean,
)

enum class TopBottomComponentUpdateType { ADD, REMOVE }

data class TopBottomComponentUpdate(val updateType: TopBottomComponentUpdateType, val componentId: String, val beControl: BeControl?, val isTop: Boolean)

abstract class FileEditorModel(val provider: FileEditorProviderModel) {
  val name = OptProperty<String>()
  val topBottomComponentsUpdates = Property<List<TopBottomComponentUpdate>>(emptyList())
}

/** A text editor of the tab, shown by the text control [editorId]. */
class TextFileEditorModel(val editorId: TextControlId, provider: FileEditorProviderModel) : FileEditorModel(provider)

/** An editor whose content is a backend UI control. */
abstract class BeFileEditorModel(val content: BeControl, provider: FileEditorProviderModel) : FileEditorModel(provider)

class DefaultFileEditorModel(content: BeControl, provider: FileEditorProviderModel) : BeFileEditorModel(content, provider)

data class FileEditorModelWithId(val id: RdFileEditorId, val model: FileEditorModel)

class FileEditorCompositeModel(val editors: List<FileEditorModelWithId>) {
  val dynamicallyAddedEditors = ViewableList<FileEditorModelWithId>()
  /** The backend asks the frontend to show the tab; a request made before the frontend listens reaches it when it does. */
  val openWithFocus = object : Signal<OpenRequest>() {
    // Requests fired before the first advise wait here; the field is null once that advise has
    // run. A plain Signal, as in the rd library, drops a value fired while no handler listens.
    private var pending: MutableList<OpenRequest>? = mutableListOf()

    override fun fire(value: OpenRequest) {
      if (synchronized(this) { pending?.add(value) } == null) super.fire(value)
    }

    override fun advise(lifetime: Lifetime, handler: (OpenRequest) -> Unit) {
      super.advise(lifetime, handler)
      // Only the first handler advised gets the waiting requests. They are replayed outside the
      // lock, so a request fired during the replay may reach the handler before older ones.
      synchronized(this) { pending.also { pending = null } }?.forEach(handler)
    }
  }
  val pinned = Property(false)
  val visible = Property(false)
}

/** A tab whose model the backend gives later. */
class DeferredCompositeModel(val openRequest: OpenRequest, val isInitializationRequired: Boolean) {
  val model = OptProperty<FileEditorCompositeModel>()
  val terminate = Signal<Unit>()
}

data class OpenedCompositeInformation(val name: String, val creationStackTrace: String, val compositeId: RdFileEditorCompositeId)

data class FileEditorManagerEventModel(val origin: OriginKind, val oldEditorId: RdFileEditorId?, val newEditorId: RdFileEditorId?)

data class RequestCompositeQuery(val fileId: RdFileId, val fileUrl: String?)

abstract class RequestCompositeResponse
data class SuccessfulRequestComposite(val compositeId: RdFileEditorCompositeId) : RequestCompositeResponse()
data class FileFoundWithNewId(val newFileId: RdFileId) : RequestCompositeResponse()
class FailedRequestComposite : RequestCompositeResponse()

class FileEditorsModel {
  val composites = ViewableMap<RdFileEditorCompositeId, FileEditorCompositeModel>()
  val backendDeferredComposites = ViewableMap<RdFileEditorCompositeId, DeferredCompositeModel>()
  val closeFileWithCopies = Signal<RdFileId>()
  val selectionChanged = Signal<FileEditorManagerEventModel>()
  /** The frontend asks the backend for a file's tab. */
  val requestComposite = RdCall<RequestCompositeQuery, RequestCompositeResponse>()
  /** The tabs the backend has open, for the diagnostic that compares both sides. */
  val requestOpenedBackendComposites = RdCall<Unit, List<OpenedCompositeInformation>>()
}

/** Where the frontend asks the backend to open an editor. */
abstract class NavigationBase {
  abstract val offset: Int
  abstract val projectId: RdProjectId?
}

/** The file by its path relative to the project's base path. */
data class NavigationByPath(val path: String, override val offset: Int, override val projectId: RdProjectId?) : NavigationBase()

data class NavigationByFileId(val fileId: RdFileId, override val offset: Int, override val projectId: RdProjectId?) : NavigationBase()

class ProjectDocumentOperationModel {
  /** The frontend asks the backend to open an editor at the place. */
  val navigate = Signal<NavigationBase>()
  val navigateAsync = RdCall<NavigationBase, Unit>()
}

val Solution.projectDocumentOperationModel: ProjectDocumentOperationModel
  get() = getOrCreateExtension(ProjectDocumentOperationModel::class, ::ProjectDocumentOperationModel)

val Solution.fileEditorsModel: FileEditorsModel get() = getOrCreateExtension(FileEditorsModel::class, ::FileEditorsModel)
