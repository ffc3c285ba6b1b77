/*
 * Builds the client-side view for a remote terminal widget model. bind wraps the model in
 * FrontendFakeTerminalProcessHandler so that typed input flows back through the model. It then
 * subscribes to the model's output signal for the given lifetime, loads the initial screen
 * snapshot, and returns the console's Swing component.
 */
package com.jetbrains.thinclient.execution.terminal

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.terminal.TerminalExecutionConsole
import com.jetbrains.codeWithMe.model.BeTerminalWidget
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

internal class TerminalWidgetControl : ViewBinder<BeTerminalWidget> {

  companion object {
    private val logger = Logger.getInstance(TerminalWidgetControl::class.java)
  }

  override fun bind(viewModel: BeTerminalWidget, lifetime: Lifetime): JComponent {
    val project = viewModel.projectId.toProject()
    val processHandler = FrontendFakeTerminalProcessHandler(viewModel)
    val console = TerminalExecutionConsole(project, processHandler)

    adviseOnTerminalOutput(viewModel, lifetime, console)

    initializeScreenBuffers(viewModel, console)

    return console.component
  }

  private fun initializeScreenBuffers(viewModel: BeTerminalWidget, console: TerminalExecutionConsole) {
    // When the snapshot is null, the code only logs a warning and the console starts empty.
    val initialState = viewModel.initialState.value
    if (initialState == null) {
      logger.warn("Initial terminal state is null")
      return
    }
    console.terminalWidget.setInitialState(initialState)
    // The snapshot is cleared after it is applied, so a later bind of the same model finds null
    // and takes the warning path.
    viewModel.initialState.set(null)
  }

  private fun adviseOnTerminalOutput(
    viewModel: BeTerminalWidget,
    lifetime: Lifetime,
    console: TerminalExecutionConsole,
  ) {
    viewModel.output.advise(lifetime) { (text, contentTypeName) ->
      val consoleViewContentType = ConsoleViewContentType.getRegisteredTypes().find { it.name == contentTypeName }
                                   ?: ConsoleViewContentType.NORMAL_OUTPUT
      console.print(text, consoleViewContentType)
    }
  }
}
