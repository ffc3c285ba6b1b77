// Stand-in for the host platform's application implementation, with the host's own services.
package com.intellij.openapi.application.impl

import com.intellij.ide.AppLifecycleListener
import com.intellij.idea.AppMode
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.platform.ide.core.customization.IdeLifecycleUiCustomization
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionManagerImpl
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.impl.EditorEmptyTextPainter
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.serviceContainer.ComponentManagerImpl
import java.awt.GraphicsEnvironment

/**
 * An application container that registers its services when built and, on exit, confirms,
 * announces the closing and hands the exit code to exitHandler.
 */
class ApplicationImpl : ComponentManagerImpl(null), Application {
  override val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  /** What the host does once the application has decided to exit, given the exit code. */
  @Volatile
  var exitHandler: (Int) -> Unit = {}

  init {
    registerService(ProjectManager::class.java, ProjectManagerImpl::class.java)
    registerService(ActionManager::class.java, ActionManagerImpl::class.java)
    registerService(EditorEmptyTextPainter::class.java, EditorEmptyTextPainter::class.java)
    registerService(IdeLifecycleUiCustomization::class.java, IdeLifecycleUiCustomization::class.java)
    registerService(ClientSessionsManager::class.java, ClientSessionsManager::class.java)
    registerService(com.intellij.openapi.vfs.VirtualFileManager::class.java, com.intellij.openapi.vfs.VirtualFileManagerImpl::class.java)
    registerService(com.intellij.openapi.fileTypes.FileTypeManager::class.java, com.intellij.openapi.fileTypes.FileTypeManager::class.java)
    registerService(com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost::class.java, com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost::class.java)
    registerService(com.intellij.openapi.fileChooser.FileChooserFactory::class.java, com.intellij.openapi.fileChooser.FileChooserFactory::class.java)
    registerService(com.intellij.openapi.fileChooser.ClientFileChooserFactory::class.java, com.intellij.openapi.fileChooser.ClientFileChooserFactory::class.java)
    registerService(com.intellij.openapi.editor.EditorFactory::class.java, com.intellij.openapi.editor.impl.EditorFactoryImpl::class.java)
    registerService(com.intellij.openapi.fileEditor.FileDocumentManager::class.java, com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl::class.java)
    registerService(com.intellij.ide.SaveAndSyncHandler::class.java, com.intellij.ide.SaveAndSyncHandlerImpl::class.java)
    registerService(com.intellij.openapi.options.ShowSettingsUtil::class.java, com.intellij.ide.actions.ShowSettingsUtilImpl::class.java)
    registerService(com.intellij.openapi.options.newEditor.SettingsDialogFactory::class.java, com.intellij.openapi.options.newEditor.SettingsDialogFactory::class.java)
    registerService(com.intellij.openapi.options.newEditor.SettingsNonModalDialogFactory::class.java, com.intellij.openapi.options.newEditor.SettingsNonModalDialogFactory::class.java)
  }

  /**
   * The plugin descriptor is ignored: Class.forName loads the name through this class's own
   * loader, whereas the platform loads it through the plugin's class loader.
   */
  override fun instantiateClass(className: String, pluginDescriptor: com.intellij.ide.plugins.PluginDescriptor): Any = instantiate(Class.forName(className))

  override fun exit() = exit(false, false, false, 0)

  /**
   * Unlike the platform, no ApplicationListener is asked whether exiting is allowed before the
   * closing is announced.
   */
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean, exitCode: Int) {
    // Unless told otherwise, the user is asked first, where the lifecycle customization allows it.
    if (!force && !exitConfirmed && IdeLifecycleUiCustomization.getInstance().canShowExitConfirmation &&
        MessageDialogBuilder.Message("Confirm Exit", "Are you sure you want to exit?").buttons("Exit", "Cancel").show() != "Exit") return
    // This process also hosts the backend, whose part hears of the closing as the host.
    AppMode.runAsRemoteDevHost { messageBus.syncPublisher(AppLifecycleListener.TOPIC).beforeAppWillBeClosed(restart) }
    messageBus.syncPublisher(AppLifecycleListener.TOPIC).appWillBeClosed(restart)
    exitHandler(exitCode)
  }

  override fun toString() = "Application"
}
