/*
 * Asks the user whether a requesting process may use SSH key access. The dialog shows the
 * requester's pid and executable, a choice between forwarding to the local agent and a specified
 * key file, an access-type combo box, and a read-only command line or process tree that can be
 * shown or hidden. The constructor builds a panel whose controls are bound to authDialogState, but
 * the state changes only when applyChangesToState runs. A background lookup finds a default key
 * path, stores it in the state and shows it as the key field's placeholder. Validation on apply
 * accepts an existing typed path, or an existing auto-detected path when the field is empty.
 */
package com.jetbrains.thinclient.sshAgentProxy.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.ui.dsl.builder.toNullableProperty
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.thinclient.PlatformFrontendSplitBundle.message
import com.jetbrains.thinclient.sshAgentProxy.ForwardingType
import com.jetbrains.thinclient.sshAgentProxy.ProvideAccessType
import com.jetbrains.thinclient.sshAgentProxy.SshAgentUtil
import com.jetbrains.thinclient.sshAgentProxy.state.AuthDialogState
import java.awt.BorderLayout
import java.awt.Dimension
import java.nio.file.Path
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import kotlin.io.path.exists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SshAuthRequestDialog(
  private val coroutineScope: CoroutineScope,
  private val authDialogState: AuthDialogState,
  requesterProcess: SshRequesterProcessInfo
) : DialogBuilder() {
  /**
   * Starts false, so the command line is hidden at first. Both the link label and the scroll pane
   * follow it through afterChange listeners.
   */
  private val commandLineVisible = AtomicProperty(false)
  /**
   * Kept so that applyChangesToState can push the bound control values into the state.
   */
  private val dialogPanel: DialogPanel

  init {
    // The first value wraps the form with the command-line area below it and becomes the dialog
    // body. The second is the inner DialogPanel that holds the bindings.
    val (centralPanel, dialogPanel) = createAuthRequestPanel(authDialogState, requesterProcess)
    this.dialogPanel = dialogPanel
    this.setCenterPanel(centralPanel)

    // Cancel is labelled as deny and OK as allow.
    this.addCancelAction().setText(message("ssh.agent.forwarding.deny.button.text"))
    this.addOkAction().setText(message("ssh.agent.forwarding.allow.button.text"))
    this.setTitle(message("ssh.agent.forwarding.dialog.title.provide.ssh.key.access"))
  }

  /**
   * Writes every bound control value (forwarding type, file path, access type) into
   * authDialogState. Until this is called, the state is left unchanged.
   */
  fun applyChangesToState() {
    dialogPanel.apply()
  }

  private fun createAuthRequestPanel(
    authDialogState: AuthDialogState,
    requesterProcess: SshRequesterProcessInfo
  ): Pair<JPanel, DialogPanel> {
    val dialogPanel = panel {
      row {
        label(message("ssh.agent.forwarding.key.request.message"))
      }

      panel {
        customizeSpacingConfiguration(SshAuthRequestDialogCreateAuthRequestPanelPanelSpacingConfigurationClosure1x2x1()) {
          row {
            comment(message("ssh.agent.forwarding.process.id.pid")).gap(RightGap.SMALL)
            label(requesterProcess.pid.toString())
          }
          row {
            comment(message("ssh.agent.forwarding.binary.name")).gap(RightGap.SMALL)
            label(requesterProcess.executable.toString())
          }
        }
      }

      // The value of the selected radio button is read from and written to the property built from
      // connectionParams in the bind call that closes this group.
      buttonsGroup("") {
        row {
          radioButton(
            message("ssh.agent.forwarding.forward.this.request.to.my.ssh.agent"),
            ForwardingType.LocalAgent
          ).gap(RightGap.SMALL)
          icon(AllIcons.General.ContextHelp).applyToComponent {
            toolTipText = message("ssh.agent.forwarding.warning.icon.agent.is.not.running.tooltip.text")
          }
        }
        row {
          val keyPathRadioButton =
            radioButton(
              message("ssh.agent.forwarding.provide.access.to"),
              ForwardingType.SpecifiedKey
            ).gap(RightGap.SMALL)
          val keyLocation = textFieldWithBrowseButton(message("ssh.agent.forwarding.ssh.key.file.dialog.title"))
            .align(AlignX.FILL)
            .onChanged {
              // Editing the path selects the specified-key option, so the typed path is used
              // without an extra click.
              keyPathRadioButton.selected(true)
            }
            .validationOnApply { component ->
              val isKeySelected = keyPathRadioButton.component.isSelected

              // When the local-agent option is selected, the path field is not checked at all,
              // even if it holds a bad path.
              if (!isKeySelected) {
                return@validationOnApply null
              }

              validateKeyPathInput(
                /* text = */ component.text,
                /* autoDetectedKeyPath = */ authDialogState.connectionParams.autodetectedKeyPath
              )
            }
            .bindText(authDialogState.connectionParams::filePath)

          // The key lookup runs on the IO dispatcher. Its result, null included, is stored in the
          // state for validateKeyPathInput. If the user applies before the lookup finishes, the
          // state still holds its earlier value.
          coroutineScope.launch(Dispatchers.IO) {
            val keyPath = SshAgentUtil.findDefaultSshPrivateKeyPath()
            authDialogState.connectionParams.autodetectedKeyPath = keyPath
            if (keyPath != null) {
              // Only the placeholder text is set, so filePath stays empty and validation falls
              // back to the auto-detected path. Swing components are touched only on the event
              // thread, hence invokeLater.
              SwingUtilities.invokeLater { UiUtils.getEmptyText(keyLocation.component).setText(keyPath) }
            }
          }
        }
      }.bind(SshAuthRequestDialogCreateAuthRequestPanelPanelClosure1x4(authDialogState.connectionParams).toMutableProperty(), ForwardingType::class.java)

      row(message("ssh.agent.forwarding.provide.access")) {
        comboBox(ProvideAccessType.entries)
          .align(AlignX.FILL)
          .bindItem(SshAuthRequestDialogCreateAuthRequestPanelPanelClosure1x5x1(authDialogState).toNullableProperty())
      }.topGap(TopGap.SMALL)

      row {
        // Each click flips the flag, and the listener below then relabels the link.
        link(linkText()) {
          commandLineVisible.set(!commandLineVisible.get())
        }.applyToComponent {
          commandLineVisible.afterChange {
            this.setText(linkText())
          }
        }
      }
    }

    val panel = JPanel(BorderLayout())
    panel.add(dialogPanel, BorderLayout.NORTH)

    // Without a process tree there is a single command line, which is word-wrapped. A tree keeps
    // its line layout and scrolls horizontally instead (see scrollBarPolicy).
    val isSingleCommand = requesterProcess.processTree == null

    val commandLineText = requesterProcess.processTree ?: requesterProcess.fullCommandLine
    val commandLineComponent = JTextArea(commandLineText)
    commandLineComponent.lineWrap = isSingleCommand
    commandLineComponent.wrapStyleWord = isSingleCommand
    commandLineComponent.rows = 5
    commandLineComponent.isEditable = false

    val scrollPanel = ScrollPaneFactory.createScrollPane(commandLineComponent, true).apply {
      isVisible = commandLineVisible.get()
    }

    commandLineVisible.afterChange { newValue ->
      val window = SwingUtilities.windowForComponent(scrollPanel)
      // Before the window is showing, toggles are ignored here. Once it is showing, the height is
      // reset to the preferred height so the dialog grows or shrinks with the pane, while the
      // width is kept.
      if (window?.isShowing == true) {
        scrollPanel.isVisible = newValue
        scrollPanel.revalidate()
        window.revalidate()
        window.setSize(window.width, window.preferredSize.height)
      }
    }

    val scrollBarPolicy = if (isSingleCommand) ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER else ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
    scrollPanel.horizontalScrollBarPolicy = scrollBarPolicy
    scrollPanel.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    panel.add(scrollPanel, BorderLayout.CENTER)

    panel.minimumSize = Dimension(450, -1)
    return panel to dialogPanel
  }

  private fun validateKeyPathInput(text: String, autoDetectedKeyPath: String?): ValidationInfo? {
    // Example: an empty field with an auto-detected "/tmp/k" that exists returns null. If "/tmp/k"
    // is missing, the code falls through and fails, because the text is empty.
    if (text.isEmpty() && autoDetectedKeyPath != null) {
      // try to use auto-detected key path
      val autoDetectedPath = Path.of(autoDetectedKeyPath)
      if (autoDetectedPath.exists()) {
        return null
      }
    }

    // an empty path resolves to the working directory, so it must not count as an existing key
    val keyPath = Path.of(text)
    if (text.isNotEmpty() && keyPath.exists()) {
      return null
    }

    // Reached for a typed path that does not exist, or for an empty field with no existing
    // auto-detected key.
    return ValidationInfo(message("ssh.agent.forwarding.key.not.specified.error.message"))
  }

  /**
   * Gives the initial link label and is called again after each toggle.
   */
  private fun linkText(): String {
    return if (commandLineVisible.get())
      message("ssh.agent.forwarding.link.label.hide.backend.command.line")
    else
      message("ssh.agent.forwarding.link.label.show.backend.command.line")
  }
}
