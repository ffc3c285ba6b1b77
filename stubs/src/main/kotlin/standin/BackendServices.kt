// Stand-in for the backend's services that the frontend mirrors: it tells the frontend which product
// and system it is and the icons of its files, and sends the notifications, log entries, status-bar widgets and sign-in requests
// that the console asks for, and the question hints (auto-import) of its editors.
package standin

import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.PopupActionModel
import com.jetbrains.rd.ide.model.PopupActionAnchoring
import com.jetbrains.rd.ide.model.DataContextModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.codeWithMe.model.NewNotificationModel
import com.jetbrains.codeWithMe.model.RdFileIconParams
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.codeWithMe.model.NewNotificationsModel
import com.jetbrains.codeWithMe.model.RdNotificationDisplayType
import com.jetbrains.codeWithMe.model.RdNotificationGroupModel
import com.jetbrains.ide.model.loggers.LogEntry
import com.jetbrains.ide.model.popups.IntentionsPopupModel
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.ide.model.loggers.LogEntryType
import com.jetbrains.ide.model.loggers.getLoggerModel
import com.jetbrains.ide.model.notifications.RdNotificationEntryType
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.AuthModelRequest
import com.jetbrains.rd.ide.model.GenericAuthModel
import com.jetbrains.rd.ide.model.HostIdeInfo
import com.jetbrains.rd.ide.model.IconIdModel
import com.jetbrains.rd.ide.model.HostInfoModel
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.RdDumbModeNotification
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdToggleDumbMode
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.StatusBarModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import java.util.concurrent.atomic.AtomicInteger

class BackendServices(
  private val protocol: Protocol,
  private val projectId: RdProjectId,
  private val files: BackendFiles,
  private val solutions: () -> List<Solution>,
) {
  private val notificationIds = AtomicInteger()

  private val notifications get() = protocol.getOrCreateExtension(NewNotificationsModel::class, ::NewNotificationsModel)

  fun start() {
    // The icon of a file is named after the file's extension.
    protocol.vfsModel.getFileIcon.set { params: RdFileIconParams ->
      val name = files.pathOf(params.fileId)?.fileName?.toString() ?: return@set null
      // The icon id comes from the extension alone; the IDE takes the icon of the file's
      // registered file type.
      IconIdModel("file-type:" + name.substringAfterLast('.', "none"))
    }
    notifications.notificationsGroups[GROUP] = RdNotificationGroupModel(GROUP, RdNotificationDisplayType.BALLOON, true, null, "Backend", false)
    val os = System.getProperty("os.name")
    protocol.getOrCreateExtension(HostInfoModel::class, ::HostInfoModel).hostIdeInfo
      .set(HostIdeInfo(Backend.BUILD.substringBefore('-'), os, System.getProperty("os.version"), null))
  }

  /** Shows a notification in the backend's project; answers its id. */
  fun notify(type: RdNotificationEntryType, title: String, message: String): Int {
    val id = notificationIds.incrementAndGet()
    notifications.notifications[id] = NewNotificationModel(GROUP, title, message, type, projectId)
    return id
  }

  /** Writes an entry to the backend's log that the frontend replays. */
  fun log(severity: LogEntryType, message: String) {
    protocol.getLoggerModel().message.fire(LogEntry(severity, message, message))
  }

  /** Shows a text widget on the status bar of the backend's project, or changes the text of the one shown. */
  fun widget(id: String, text: String) {
    val statusBar = solutions().first { it.projectId == projectId }.getOrCreateExtension(StatusBarModel::class, ::StatusBarModel)
    val shown = (statusBar.id2Widgets[id] as? PredefinedWidgetModel)?.presentation as? TextWidgetPresentationModel
    if (shown != null) {
      shown.text.set(text)
      statusBar.id2Widgets.getValue(id).updated.fire(Unit)
      return
    }
    statusBar.id2Widgets[id] = PredefinedWidgetModel(null, TextWidgetPresentationModel().apply {
      this.text.set(text)
      tooltipText.value = text
    })
  }

  /** Turns the dumb mode of the backend's project on or off; the frontend follows through a patch. */
  fun dumbMode(enabled: Boolean) = sendPatchItem(RdToggleDumbMode(projectId, enabled))

  /** Tells the frontend that an action could not run while the backend's project is dumb. */
  fun dumbModeNotification(message: String, actionId: String?) = sendPatchItem(RdDumbModeNotification(projectId, message, actionId))

  private fun sendPatchItem(item: RdPatchItem) =
    protocol.documentsOperationModel.requestResponseModel.backendPatches.fire(RdPatchWithMetadata(RdPatch(listOf(item), emptyList(), emptyList(), emptyList())))

  /** The data contexts in which the user accepted the backend's questions, in order. */
  val acceptedQuestions: MutableList<DataContextModel> = java.util.concurrent.CopyOnWriteArrayList()

  /**
   * Asks the frontend to show a question hint (as an auto-import does) over the range of the editor;
   * once the user accepts it, the backend withdraws it.
   */
  fun askQuestion(editorId: TextControlId, start: Int, end: Int, caption: String) {
    val session = solutions().first { it.projectId == projectId }.actionPopupSession
    val question = PopupActionModel(editorId, ActionTimestampSetModel(emptyList()), start, end, start, caption, true, null, PopupActionAnchoring.Above)
    question.actionExecuted.advise(protocol.lifetime) { context ->
      acceptedQuestions.add(context)
      session.popupAction.value = null
    }
    session.popupAction.value = question
  }

  /** The texts of the intentions the frontend ran, in order. */
  val executedIntentions: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  /** Offers these intentions in the Alt+Enter menu of any place of the backend's project. */
  fun offerIntentions(vararg texts: String) {
    val solution = solutions().first { it.projectId == projectId }
    solution.getOrCreateExtension(IntentionsPopupModel::class, ::IntentionsPopupModel).getPopupMenu.set { _, request ->
      val menu = RdPopupMenuModel(request.timestamps)
      val items = texts.mapIndexed { index, text -> RdPopupMenuModelItem(index, text, RdPopupMenuItemKind.Intention) }
      menu.items.set(RdPopupMenuModelItems(items))
      // Running an item only records its text and answers true; the IDE would apply the intention
      // to the code.
      menu.executeItem.set { _, itemId -> RdTask.fromResult(true.also { executedIntentions.add(texts[itemId]) }) }
      RdTask.fromResult(menu)
    }
  }

  /** Asks the frontend for a sign-in provider's credentials; null when it has none. */
  suspend fun auth(providerId: String, request: String): String? =
    protocol.getOrCreateExtension(GenericAuthModel::class, ::GenericAuthModel).getAuthData.startSuspending(AuthModelRequest(providerId, request)).data

  companion object {
    private const val GROUP = "Backend"
  }
}
