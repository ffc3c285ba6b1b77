/*
 * Tracks whether push-to-hint mode is on for an editor by combining a shortcut-driven flag with a
 * pinned flag kept in the editor's user data. watchMode registers a PushToHintShortcutDispatcher
 * on the IDE event queue and debounces its activated property into activatedByShortcut. It then
 * ORs that flag with the permanent-mode property and passes each change to the watcher on the EDT.
 * setModeFromWidget and isEnabled act only through the user-data keys, so they have no effect
 * until watchMode has stored the properties for that editor.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.UI
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.or
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

@Service(Service.Level.PROJECT)
internal class PushToHintSettingsService {
  companion object {
    fun getInstance(project: Project): PushToHintSettingsService = project.service()

    /**
     * Created by the first watchMode call for an editor and reused by later calls, so all watchers
     * of one editor share a single pin state.
     */
    val PUSH_TO_HINT_PERMANENT_MODE_PROPERTY_KEY: Key<Property<Boolean>> = Key("PUSH_TO_HINT_PERMANENT_MODE_PROPERTY_KEY")

    val PUSH_TO_HINT_ACTIVATED_PROPERTY_KEY: Key<IPropertyView<Boolean>> = Key("PUSH_TO_HINT_ACTIVATED_PROPERTY_KEY")
  }

  /**
   * Must run on the EDT. Everything it creates is bound to lifetime, and it returns with no effect
   * when the editor has no project.
   */
  fun watchMode(editor: EditorImpl, lifetime: Lifetime, watcher: suspend (Boolean) -> Unit) {
    ThreadingAssertions.assertEventDispatchThread()

    val project = editor.project ?: return
    val settingsHost = project.getService(PushToHintSettingsHost::class.java)
    val logger: Logger = Logger.getInstance(PushToHintSettingsService::class.java)
    val keyDispatcher = PushToHintShortcutDispatcher(editor, logger, settingsHost!!).also {
      IdeEventQueue.getInstance().addPostprocessor(it, lifetime.createNestedDisposable())
      logger.trace("Push-To-Hint key dispatcher added to $editor")
    }

    val activatedByShortcut = Property(false)

    suspend fun handleActivation(lt: Lifetime) {
      if (lt.isNotAlive) return

      withContext(Dispatchers.UI) {
        logger.trace("Push-To-Hint activated by double press + hold Ctrl in $editor")
        activatedByShortcut.set(true)
      }
    }

    // Activation is debounced: only a held double press of Ctrl switches the mode on
    val activationQueue = DebouncedUpdates
      .forScope(lifetime.coroutineScope, "ActivationDebounceQueue", 200.milliseconds)
      .restartTimerOnAdd(true)
      .runLatest { lt: Lifetime -> handleActivation(lt) }
    // Each time the dispatcher turns true, the nested lifetime lt lasts until it turns false
    // again. Releasing Ctrl within the 200 ms debounce ends lt, so handleActivation skips it and
    // the mode never switches on.
    keyDispatcher.activated.view(lifetime) { lt, active ->
      if (!active) return@view

      activationQueue.queue(lt)

      lt.onTermination {
        logger.trace("Push-To-Hint deactivated by releasing Ctrl in $editor")
        activatedByShortcut.set(false)
      }
    }
    // Wheel font change is off while the shortcut holds the mode on, and it is reset afterwards.
    activatedByShortcut.advise(lifetime) {
      if (it) editor.settings.setWheelFontChangeEnabled(false)
      else editor.settings.resetWheelFontChangeEnabled()
    }

    val permanentMode = editor.getUserData(PUSH_TO_HINT_PERMANENT_MODE_PROPERTY_KEY)
                        ?: Property(false).also {
                          editor.putUserData(PUSH_TO_HINT_PERMANENT_MODE_PROPERTY_KEY, it)
                        }
    permanentMode.advise(lifetime) {
      logger.trace("Push-To-Hint mode was ${if (it) "pinned" else "unpinned"} in $editor")
    }

    val pushToHintActivated = activatedByShortcut.or(permanentMode)
    // Only the first watchMode call for an editor stores its combined view, and isEnabled reads
    // that stored view.
    if (editor.getUserData(PUSH_TO_HINT_ACTIVATED_PROPERTY_KEY) == null) {
      editor.putUserData(PUSH_TO_HINT_ACTIVATED_PROPERTY_KEY, pushToHintActivated)
    }

    pushToHintActivated.change.adviseSuspend(lifetime, Dispatchers.EDT) { watcher(it) }
  }

  fun setModeFromWidget(editor: Editor, permanent: Boolean) {
    ThreadingAssertions.assertEventDispatchThread()
    // Does nothing if watchMode has not yet created the permanent property for this editor.
    editor.getUserData(PUSH_TO_HINT_PERMANENT_MODE_PROPERTY_KEY)?.set(permanent)
  }

  /**
   * Returns false for an editor whose combined property was never stored.
   */
  fun isEnabled(editor: Editor) = editor.getUserData(PUSH_TO_HINT_ACTIVATED_PROPERTY_KEY)?.value ?: false

}
