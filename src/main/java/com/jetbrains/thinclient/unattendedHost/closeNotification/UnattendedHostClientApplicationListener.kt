/*
 * Decides whether the thin-client frontend may close its last project or exit the application. It
 * asks an exit dialog whose title, text and buttons come from the gateway customization model.
 * canExitApplication and canClose both lead into askUserAboutClosing. That method reads
 * exitCustomizationInfo, fires exitCall, resolves a button code from a remembered choice or the
 * dialog, may offer a feedback survey, and then fires the matching host action. Once
 * wasShownAndQuitPerformed is set, every later ask passes without a dialog, and isShowing blocks
 * nested prompts for the same project. ModelRegistrationListener stores each session's start time,
 * which the survey check compares with the closing time.
 */
package com.jetbrains.thinclient.unattendedHost.closeNotification

import com.intellij.CommonBundle
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.VetoableProjectManagerListener
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.feedback.impl.state.CommonFeedbackSurveyService
import com.intellij.platform.frontend.split.FrontendApplicationCustomizer
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rd.ide.model.GatewayCustomizationModel
import com.jetbrains.rd.ide.model.GatewayExitCustomizationInfo
import com.jetbrains.rd.ide.model.getGatewayCustomizationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.feedback.RdSurveyFeedbackBundle
import com.jetbrains.thinclient.feedback.RdSurveyFeedbackDialog
import java.time.Instant

object UnattendedHostClientApplicationListener : VetoableProjectManagerListener, ApplicationListener {
    /**
     * Session start time kept on the project; showSurveyDialogIfNeeded skips the survey when it is
     * absent.
     */
    private val PROJECT_SESSION_INIT_TIME: Key<Instant> = Key.create("projectSessionInitTime")
    class ModelRegistrationListener : ClientSessionListener {
        override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
            val initTime = Instant.now()
            session.project.putUserData(PROJECT_SESSION_INIT_TIME, initTime)

            getGatewayCustomizationModel(session.protocolModel) // here we initialize values
        }
    }

    private const val EXIT_PRIMARY = 0
    private const val EXIT_SECONDARY = 1
    /**
     * Also the default when reading a remembered choice, so a stored cancel looks the same as no
     * stored choice and the dialog appears again.
     */
    private const val EXIT_CANCEL = 2
    private const val EXIT_THIRD = 3
    /**
     * Joined with model.key so each exit configuration keeps its own remembered answer.
     */
    private const val KEY_PREFIX = "UNATTHSTCLNT_ON_CLOSE"

    /**
     * Both registry values are read once, when the object is first initialised; the threshold is
     * in seconds.
     */
    private val showFeedbackSurvey = Registry.get("rdct.feedback.survey.enabled").asBoolean()
    private val askForSurveySecondsThreshold = Registry.get("rdct.feedback.survey.threshold.seconds").asInteger()

    private val logger = Logger.getInstance(UnattendedHostClientApplicationListener::class.java)

    /**
     * Returns EXIT_PRIMARY when the host asks for a silent exit. Otherwise it returns a remembered
     * non-cancel code, and failing that, the code of the button the user picks.
     */
    private fun showDialogOrNot(model: GatewayExitCustomizationInfo): Int {
        if (model.exitSilently) {
            return EXIT_PRIMARY
        }

        val doNotAsk = object : DoNotAskOption.Adapter() {
            override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
                // Only a ticked "do not ask" box stores the choice.
                if (!isSelected) return

                PropertiesComponent.getInstance().setValue("${KEY_PREFIX}${model.key}", exitCode, EXIT_CANCEL)
            }
        }

        val savedCode = PropertiesComponent.getInstance().getInt("${KEY_PREFIX}${model.key}", EXIT_CANCEL)
        if (savedCode != EXIT_CANCEL)
            return savedCode

        val message = MessageDialogBuilder.Message(model.title, model.text)
        // Button texts that are null are dropped, so the dialog has a varying number of buttons,
        // with Cancel always last.
        val buttons = listOfNotNull(
            model.primaryActionButtonText,
            model.secondaryActionButtonText,
            model.thirdActionButtonText,
            CommonBundle.getCancelButtonText()
        )
        message.buttons(*buttons.toTypedArray())
        message.defaultButton(model.primaryActionButtonText)
        message.focusedButton(model.primaryActionButtonText)
        message.doNotAsk(doNotAsk)
        val dialogResult = message.show()

        if (logger.isDebugEnabled)
            logger.debug("Received frontend exit dialog result string: $dialogResult") // NON-NLS
        // The dialog yields the chosen button's text, which is mapped back to a code.
        return processDialogShowResult(dialogResult, model)

    }

    /**
     * Exit is allowed only if every open project consents. all stops at the first refusal, so
     * later projects are not asked, and with no project manager created, exit is allowed.
     */
    override fun canExitApplication() = ProjectManager.getInstanceIfCreated()?.openProjects?.all { askUserAboutClosing(it) } ?: true

    /**
     * Restart is never vetoed and marks the quit as performed, so no exit dialog appears while
     * restarting.
     */
    override fun canRestartApplication() = true.also { wasShownAndQuitPerformed = true }

    override fun canClose(project: Project): Boolean {
        // calls method when last project frame is closed
        if (ProjectManager.getInstance().openProjects.size > 1) {
            return true
        }
        return askUserAboutClosing(project)
    }

    private var wasShownAndQuitPerformed = false
    fun isQuitConfirmed() = wasShownAndQuitPerformed

    private val isShowing = mutableSetOf<Project>()
    fun askUserAboutClosing(project: Project): Boolean {

        // A project flagged with ShouldHideExitDialogKey closes without any dialog.
        if (project.getUserData(ShouldHideExitDialogKey) == true) {
            return true
        }
        // A nested call for a project whose dialog is already showing returns true instead of
        // opening a second dialog.
        if (!wasShownAndQuitPerformed && project !in isShowing) {
            isShowing.add(project)

            val projectSession = project.frontendProjectSession

            val model = getGatewayCustomizationModel(projectSession.protocolModel)
            // Without exit customization, closing is allowed and marked as done, so no later
            // dialog is shown.
            val res = model.exitCustomizationInfo.value ?: let {
                wasShownAndQuitPerformed = true
                isShowing.remove(project)
                return true
            }

            model.exitCall.fire()
            val code = showDialogOrNot(res)

            // The survey is offered only when the user did not cancel.
            if (code != EXIT_CANCEL) {
                showSurveyDialogIfNeeded(project)
            }

            val retVal = notifyHostAboutClientExit(code, model)

            // A refusal leaves the flag unset, so the next close attempt asks again.
            if (retVal) {
                wasShownAndQuitPerformed = true
            }
            isShowing.remove(project)
            return retVal
        }
        return true
    }

    private fun showSurveyDialogIfNeeded(project: Project) {
        if (!showFeedbackSurvey) return
        val startTime = project.getUserData(PROJECT_SESSION_INIT_TIME) ?: return
        // Example: with a threshold of 300, a session started at second 1000 and closed at 1200
        // gives 200 < 300, so it counts as recent; closed at 1400 it does not.
        val wasClosedRecently = Instant.now().epochSecond - startTime.epochSecond < askForSurveySecondsThreshold
        if (!wasClosedRecently) return
        if (CommonFeedbackSurveyService.checkIsFeedbackSurveyAnswerSent(RdSurveyFeedbackDialog.SURVEY_ID)) return

        if (askForConfirmation(project)) RdSurveyFeedbackDialog(project, false).showAndGet()
        // Recorded as sent even when the user declines the confirmation, so the survey is offered
        // at most once.
        CommonFeedbackSurveyService.feedbackSurveyAnswerSent(RdSurveyFeedbackDialog.SURVEY_ID)
    }

    private fun askForConfirmation(project: Project): Boolean {
        val yesText = RdSurveyFeedbackBundle.message("rd.feedback.confirmation.dialog.yes.text")
        val noText = RdSurveyFeedbackBundle.message("rd.feedback.confirmation.dialog.no.text")

        // True only when the first option ("yes") is chosen; any other result counts as no.
        return MessagesService.getInstance().showMessageDialog(
            project = project,
            message = RdSurveyFeedbackBundle.message("rd.feedback.confirmation.dialog.text"),
            title = RdSurveyFeedbackBundle.message("rd.feedback.confirmation.dialog.title"),
            options = arrayOf(yesText, noText),
            icon = null,
            doNotAskOption = null
        ) == 0
    }

    /**
     * Matches by button text; null and unknown text mean cancel, and if two buttons share a text,
     * the earlier branch wins.
     */
    private fun processDialogShowResult(result: String?, model: GatewayExitCustomizationInfo) = when {
        result == null -> EXIT_CANCEL
        result == CommonBundle.getCancelButtonText() -> EXIT_CANCEL
        result == model.primaryActionButtonText -> EXIT_PRIMARY
        result == model.secondaryActionButtonText -> EXIT_SECONDARY
        result == model.thirdActionButtonText -> EXIT_THIRD
        else -> EXIT_CANCEL
    }.also { if (logger.isDebugEnabled) logger.debug("Frontend exit dialog code: $it") } // NON-NLS

    /**
     * Fires the host action for the code and returns whether closing may proceed: the host's
     * willExit flag for that action, or true when it is unset. Cancel fires nothing and returns
     * false.
     */
    private fun notifyHostAboutClientExit(code: Int, topModel: GatewayCustomizationModel) = when (code) {
        EXIT_PRIMARY -> {
            topModel.exitPrimaryAction.fire()
            topModel.exitCustomizationInfo.value?.primaryActionWillExit?.valueOrNull ?: true
        }
        EXIT_SECONDARY -> {
            topModel.exitSecondaryAction.fire()
            topModel.exitCustomizationInfo.value?.secondaryActionWillExit?.valueOrNull ?: true
        }
        EXIT_CANCEL -> false
        EXIT_THIRD -> {
            topModel.exitThirdAction.fire()
            topModel.exitCustomizationInfo.value?.thirdActionWillExit?.valueOrNull ?: true
        }
        else -> true.also { logger.warn("Unexpected value $code") }
    }

    /**
     * Only the controller process keeps this customizer; elsewhere the constructor throws
     * ExtensionNotApplicableException so the extension is not registered.
     */
    class ControllerFrontendApplicationCustomizer : FrontendApplicationCustomizer {
        init {
            if (!FrontendProcessInfo.isController()) {
                throw ExtensionNotApplicableException.create()
            }
        }
        /**
         * Delegates to the shared object, so the flags and isShowing set are shared with the
         * listener paths.
         */
        override fun askUserAboutClosing(project: Project) = this@UnattendedHostClientApplicationListener.askUserAboutClosing(project)
    }
}
