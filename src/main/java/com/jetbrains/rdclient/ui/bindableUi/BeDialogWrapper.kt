/*
 * Shows a dialog described by a BeDialog model inside an IDE DialogWrapper and keeps the two in
 * step. The constructor binds the model content into a host component, builds the panels, and then
 * wires three closing paths: dialog disposal reports the exit code to the model, a model result
 * closes the dialog, and the end of the lifetime closes the dialog as cancelled. A shared re-entry
 * flag stops these paths from triggering each other. The button panel maps the model's accept,
 * cancel, help and extra buttons onto Swing actions that forward clicks back to the model.
 */
package com.jetbrains.rdclient.ui.bindableUi

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeAbstractButton
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BePredefinedBehaviorButton
import com.jetbrains.ide.model.uiautomation.DialogLayoutPersistenceMode
import com.jetbrains.ide.model.uiautomation.DialogModality
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.extensions.bindFocus
import com.jetbrains.rd.ui.bindable.UILogManager
import com.jetbrains.rd.ui.bindable.findFirstFocusableControl
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.utils.BeComponents
import com.jetbrains.rd.ui.bindable.views.utils.BeControlHost
import com.jetbrains.rd.ui.bindable.views.utils.BeMarginDirection
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.ui.bindable.views.utils.getLabelText
import com.jetbrains.rd.ui.bindable.views.utils.getSize
import com.jetbrains.rd.ui.bindable.views.utils.marginTypeToInt
import com.jetbrains.rd.ui.bindable.views.utils.prepareActionWithUpdate
import com.jetbrains.rd.util.lifetime.Lifetime

import java.awt.Dimension
import java.awt.Insets
import java.awt.event.ActionEvent

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.border.Border

/**
 * The project comes from the client session matching the model's projectId, or is null when no
 * session is found.
 */
class BeDialogWrapper(private val lifetime: Lifetime,
                      internal val beDialog: BeDialog,
                      session: ClientAppSession) : DialogWrapper(session.getProjectSession(beDialog.projectId)?.project, true) {
    /**
     * Set while one closing path is writing a result or closing the dialog, so the path it
     * triggers returns early instead of echoing back. After lifetime termination it stays true.
     */
    private var myLocalCookie = false
    /**
     * Both fields are assigned in createSouthPanel and stay null when the model has no such
     * button, so click forwarding is skipped.
     */
    private var defaultButton: BeButton? = null
    private var cancelButton: BeButton? = null
    private var centerComponent: JComponent
    init {
        val beTitle = beDialog.title
        if (!beTitle.isNullOrEmpty())
            title = beTitle.dotnetUIStringToIdea()
        isModal = beDialog.modality == DialogModality.MODAL
        isResizable = beDialog.isResizable
        // The size is recomputed later on the event thread from the model size, falling back to
        // the preferred size and clamped by getUserSize. The focus request runs at once.
        beDialog.resize.advise(lifetime) {
            SwingUtilities.invokeLater {
                val newSize = getUserSize(getSize(beDialog.size, preferredSize))
                setSize(newSize.width, newSize.height)
            }
            getPreferredFocusedComponent()?.let {
                IdeFocusManager.getGlobalInstance().requestFocus(it, false)
            }
        }
        UILogManager.getInstance().registerHolder(beDialog, lifetime)
        // Every rebind of the content fires resize, so the dialog refits to new content.
        centerComponent = BeControlHost().apply { bind(lifetime, beDialog.content) {
            beDialog.resize.fire(Unit)
        }}

        // init builds the center and south panels through the overrides below, so centerComponent
        // must already be assigned.
        init()
        pack()

        // On dispose, an OK exit forwards the accept click and then sets the OK result. A cancel
        // exit does the same with the cancel button. Any other exit code leaves the model result
        // untouched.
        Disposer.register(disposable, Disposable {
            if (!myLocalCookie) {
                myLocalCookie = true
                when (this.exitCode) {
                    OK_EXIT_CODE -> {
                        defaultButton?.action?.click?.fire(Unit)
                        beDialog.result.value = DialogResult.OK
                    }
                    CANCEL_EXIT_CODE -> {
                         cancelButton?.action?.click?.fire(Unit)
                        beDialog.result.value = DialogResult.CANCEL
                    }
                }

                myLocalCookie = false
            }
        })
        // The flag is held during close, so the dispose hook that close triggers does not write
        // the result back.
        beDialog.result.advise(lifetime) {
            if (myLocalCookie) return@advise
            myLocalCookie = true
            when (it) {
                DialogResult.CLOSE, DialogResult.CANCEL -> {
                    // Any close or cancel from the model shuts the dialog with the cancel exit
                    // code; OK shuts it with the OK exit code, and other results leave it open.
                    close(CANCEL_EXIT_CODE)
                }
                DialogResult.OK -> {
                    close(OK_EXIT_CODE)
                }
                else -> Unit
            }
            myLocalCookie = false
        }
        // The flag is never cleared here, so the dispose hook that runs during this close reports
        // no result.
        lifetime.onTermination {
            if (myLocalCookie) return@onTermination
            myLocalCookie = true
            close(CANCEL_EXIT_CODE)
        }
    }

    override fun show() {
        super.show()
        beDialog.activated.fire(Unit)
    }

    override fun getInitialSize(): Dimension {
        // The model's size is used only when the base class supplies no initial size.
        return super.getInitialSize() ?: getUserSize(getSize(beDialog.size, preferredSize))
    }

    /**
     * A negative width or height means the preferred size is used instead. Min and max are
     * resolved against the root pane's preferred size. For example, width -1 with preferred 400
     * and min 500 gives 500, and height 900 with max 700 gives 700.
     */
    private fun getUserSize(userDefinedSize: Dimension): Dimension {
        val maxSizeDimension = if (beDialog.maxSize.value != null) {
            getSize(beDialog.maxSize.value as BeControlSize, rootPane.preferredSize)
        } else {
            null
        }

        val minSizeDimension = if (beDialog.minSize.value != null) {
            getSize(beDialog.minSize.value as BeControlSize, rootPane.preferredSize)
        } else {
            null
        }

        val preferredSize = preferredSize

        var height = if(userDefinedSize.height < 0) preferredSize.height else userDefinedSize.height
        var width = if(userDefinedSize.width < 0) preferredSize.width else userDefinedSize.width

        // Clamping is skipped only when min and max both equal the value, where it would change
        // nothing. With no limits, getValueWithinRange returns the value unchanged.
        if (maxSizeDimension?.height != height || minSizeDimension?.height != height)
            height = getValueWithinRange(height, minSizeDimension?.height, maxSizeDimension?.height)

        if (maxSizeDimension?.width != width || minSizeDimension?.width != width)
            width = getValueWithinRange(width, minSizeDimension?.width, maxSizeDimension?.width)
        return Dimension(width, height)
    }

    // The minimum wins when it conflicts with the maximum
    private fun getValueWithinRange(value: Int, minValue: Int?, maxValue: Int?): Int {
        // Limits of zero or below count as unset. For example, value 300 with min 0 and max 250
        // gives 250, while min 400 with max 250 gives 400.
        return if (minValue != null && minValue > 0 && minValue > value)
            minValue
        else if (maxValue != null && maxValue > 0 && value > maxValue)
            maxValue
        else value
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        // The first focusable control in the bound content gets initial focus. The resize handler
        // uses this too.
        return findFirstFocusableControl(centerComponent)
    }

    override fun getHelpAction(): Action {
        // The action is enabled only while the model has a help button, and running it forwards
        // that button's click.
        return object: DialogWrapperAction("") {
            override fun isEnabled() = (beDialog.helpButton.value != null)

            override fun doAction(e: ActionEvent) {
                beDialog.helpButton.value!!.action.click.fire(Unit)
            }
        }
    }

    override fun createContentPaneBorder(): Border {
        // Compact dialogs get no border. Otherwise each side's margin comes from the model,
        // resolved against the regular panel insets.
        return if (style == DialogStyle.COMPACT) {
            JBUI.Borders.empty()
        } else {
            val margin = beDialog.margin
            val regularPanelInsets = UIUtil.getRegularPanelInsets()

            JBEmptyBorder(marginTypeToInt(margin.top, BeMarginDirection.T, regularPanelInsets),
                    marginTypeToInt(margin.left, BeMarginDirection.L, regularPanelInsets),
                    marginTypeToInt(margin.bottom, BeMarginDirection.B, regularPanelInsets),
                    marginTypeToInt(margin.right, BeMarginDirection.R, regularPanelInsets))
        }
    }

    override fun createSouthPanel(): JComponent {
        val otherButtons: MutableList<JComponent> = mutableListOf()
        // Extra model buttons come first, in model order, each with focus bound to its view.
        beDialog.buttons.valueOrNull?.forEach {
            otherButtons.add(it.getView(lifetime)
                    .also { view -> it.bindFocus(lifetime, view) })
        }

        if (null != beDialog.cancelButton.value) {
            this.cancelButton = beDialog.cancelButton.value
            // The cancel action takes its label from the model button, and prepareActionWithUpdate
            // ties the action to that button.
            myCancelAction.putValue(Action.NAME, cancelButton!!.content.getLabelText())
            beDialog.cancelButton.value!!.prepareActionWithUpdate(lifetime, myCancelAction)
            val cb = createJButtonForAction(myCancelAction)
            cancelButton?.let { it.bindDefaultProperties(lifetime, cb) }
            otherButtons.add(cb)
        }

        if (null != beDialog.acceptButton.value) {
            defaultButton = beDialog.acceptButton.value
            myOKAction.putValue(Action.NAME, (defaultButton as BeAbstractButton).content.getLabelText())
            defaultButton!!.prepareActionWithUpdate(lifetime, myOKAction)

            val acceptButton = createJButtonForAction(myOKAction)

            defaultButton?.let { it.bindDefaultProperties(lifetime, acceptButton) }

            // On Mac the accept button goes last. Elsewhere it is inserted before the last entry:
            // [A, B, Cancel] becomes [A, B, OK, Cancel], [A, B] becomes [A, OK, B], and an empty
            // list becomes [OK].
            if (SystemInfo.isMac) {
                otherButtons.add(acceptButton)
            } else {
                val count = otherButtons.count()
                otherButtons.add(if (count > 0) count - 1 else 0, acceptButton)
            }

        }

        val helpButton = beDialog.helpButton.value
        val hasHelp = null != helpButton
        // The first row holds notifications and the second holds the buttons.
        val panel = BeComponents.getNewGridInstance {
            it.setRowConstraints("[pref!][pref!]")
        }
        val notificationPlace = BeComponents.getNewGridInstance()
        panel.add(notificationPlace)
        // Each change replaces the notification, and null clears it. The dialog is then re-packed
        // to fit.
        beDialog.notification.advise(lifetime) {
            notificationPlace.removeAll()
            it?.let {
                notificationPlace.add(it.getView(lifetime), "push, grow, wrap, gaptop16, gapbottom16")
            }
            panel.revalidate()
            panel.repaint()
            pack()
        }

        val buttonsPanel = BeComponents.getNewGridInstance {
            // There is an optional help column, then a growing column for footer content, a gap of
            // 10, and one fixed column per button. For example, help with two buttons gives
            // "[pref!][]10[pref!][pref!]".
            it.setColumnConstraints("${if (hasHelp) "[pref!]" else ""}[]10${
            otherButtons.joinToString("") { "[pref!]" }
            }")
        }
        if (hasHelp) {
            val helpButtonJ = createHelpButton(Insets(0, 0, 0, 0))
            buttonsPanel.add(helpButtonJ, "grow 0")
            (helpButton as BePredefinedBehaviorButton).bindDefaultProperties(lifetime, helpButtonJ)
        }

        // A spacer stands in when there is no footer content, so the growing column still pushes
        // the buttons to the right.
        buttonsPanel.add((beDialog.extraFooterContent.valueOrNull ?: spacer()).getView(lifetime), "growx, gap, push")
        otherButtons.forEach {
            buttonsPanel.add(it)
        }
        panel.add(buttonsPanel, "growx, push")

        return panel
    }

    override fun updateErrorInfo(info: MutableList<ValidationInfo>) {
        super.updateErrorInfo(info)
    }

     /**
      * The model's cancel click is forwarded first, then the base class closes the dialog.
      */
     override fun doCancelAction() {
        this.cancelButton?.action?.click?.fire(Unit)
        super.doCancelAction()
    }

    /**
     * Only the accept click is forwarded and super is not called. The dialog stays open until the
     * model sets a result or the lifetime ends.
     */
    override fun doOKAction() {
        this.defaultButton?.action?.click?.fire(Unit)
    }

    override fun getDimensionServiceKey(): String? {
        // Size and position are stored under the control id only when it is non-empty and the mode
        // is SIZE_AND_POSITION.
        val id = beDialog.controlId.value
        return if (null != id && id.isNotEmpty() && beDialog.layoutPersistenceMode == DialogLayoutPersistenceMode.SIZE_AND_POSITION) id else super.getDimensionServiceKey()
    }

    override fun createCenterPanel(): JComponent {
        // This returns the host built in the constructor, so the content is bound only once.
        return centerComponent
    }
}

/**
 * & and _ mark access keys in .NET UI strings; they are stripped for the IDE.
 */
fun String.dotnetUIStringToIdea() = this.replace("&", "").replace("_", "")
