// Stand-in for the protocol models of action timestamps: what the frontend saw when an action was
// asked for (editor, carets, document versions, files, selection...), so that the backend runs the
// action in the same context, or refuses. Models compare by value.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.ComponentId

abstract class ActionTimestampModel

/** A timestamp that may change any moment; it is checked locally and never sent. */
abstract class TransientTimestampModel : ActionTimestampModel()

/** A timestamp that a later context may lack; when it does, the earlier one is kept. */
abstract class FragileTimestampModel : ActionTimestampModel()

/** A timestamp the backend brings up to date itself; it is not compared locally. */
interface UpgradableActionTimestampModel

data class ActionTimestampSetModel(val models: List<ActionTimestampModel>) {
  companion object : com.jetbrains.rd.framework.PolymorphicMarshaller<ActionTimestampSetModel>()
}

data class DocumentTimestampModel(val documentId: RdDocumentId, val version: RdDocumentVersion) : ActionTimestampModel()

data class OffsetTimestampModel(val offset: Int, val isStickingToRight: Boolean, val document: DocumentTimestampModel) : ActionTimestampModel()

data class RangeMarkerTimestampModel(val range: RdTextRange, val allowInnerModifications: Boolean, val document: DocumentTimestampModel) : ActionTimestampModel()

data class CaretTimestampModel(val selection: RangeMarkerTimestampModel, val offset: OffsetTimestampModel) : ActionTimestampModel()

data class EditorTimestampModel(val editorId: TextControlId, val carets: List<CaretTimestampModel>) : ActionTimestampModel()

data class LogicalLineTimestampModel(val lineNumber: Int, val rangeMarkerTimestampModel: RangeMarkerTimestampModel) : ActionTimestampModel()

data class ControlTimestampModel(val controlId: ComponentId?) : ActionTimestampModel()

data class ProjectTimestampModel(val projectId: RdProjectId) : ActionTimestampModel()

data class VirtualFileTimestampModel(val fileId: RdFileId) : ActionTimestampModel()

data class VirtualFileArrayTimestampModel(val fileIds: List<RdFileId>) : ActionTimestampModel()

data class DelegatingMaskTimestampModel(val mask: List<Boolean>) : ActionTimestampModel()

data class EnabledMaskTimestampModel(val mask: List<Boolean>) : ActionTimestampModel()

/** A value of the data context that a custom serializer wrote as JSON under the key's name. */
data class CustomDataSerialized(val key: String, val value: String)

data class CustomDataTimestampModel(val values: List<CustomDataSerialized>) : ActionTimestampModel()

data class NotificationTimestampModel(val notificationId: Int) : ActionTimestampModel()

/** A navigatable of the context: a directory by its path, or a navigatable the backend made, by its id. */
abstract class NavigatableTimestampModel : ActionTimestampModel()

data class NavigatablePsiDirectoryTimestampModel(val path: String) : NavigatableTimestampModel()

data class FrontendNavigatableTimestampModel(val id: Int) : NavigatableTimestampModel()

data class SingleNavigatableTimestampModel(val navigatable: NavigatableTimestampModel) : ActionTimestampModel()

data class NavigatablesArrayTimestampModel(val navigatables: List<NavigatableTimestampModel>) : ActionTimestampModel()

data class FileEditorTimestampModel(val fileEditorId: RdFileEditorId) : ActionTimestampModel()

/** The selected nodes of a project view tree, by the tree's id and the nodes' ids. */
data class ProjectViewTimestampModel(val treeId: String, val nodeIds: List<Int>) : ActionTimestampModel()

/** The status bar, by the file editor that is current in it. */
data class StatusBarTimestampModel(val currentEditorId: RdFileEditorId?) : ActionTimestampModel()
