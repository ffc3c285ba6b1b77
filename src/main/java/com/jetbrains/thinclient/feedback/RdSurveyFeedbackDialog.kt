/*
 * Builds the block-based remote development feedback dialog, with an optional email field from its
 * base class. Each question block is stored under a string id that keys its answer in the JSON
 * report. Checkbox groups and the radio group use the item ids declared as fields. Blocks are
 * shown in the order they are added to myBlocks. The final init() call builds the UI from those
 * blocks, so it must run after every property above it has been assigned.
 */
package com.jetbrains.thinclient.feedback

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.CommonBlockBasedFeedbackDialogWithEmail
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxItemData
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.H3LabelBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RadioButtonGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RadioButtonItemData
import com.intellij.platform.feedback.dialog.uiBlocks.RatingBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RegularLabelBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TextAreaBlock
import com.intellij.ui.dsl.builder.BottomGap

class RdSurveyFeedbackDialog(project: Project?, forTest: Boolean) : CommonBlockBasedFeedbackDialogWithEmail(project, forTest) {
  /**
   * The string values, not the property names, are the keys under which the answers are reported,
   * so changing a value changes the report's format.
   */
  private val overallRatingElementName = "overall_rating"
  private val disconnectReasonElementName = "disconnect_reason"
  private val afterDisconnectElementName = "after_disconnect"

  private val performanceReasonElementName = "performance"
  private val poorConnectionReasonElementName = "poor_connection"
  private val errorsReasonElementName= "features"

  private val howChallengingElementName = "how_challenging"
  private val difficultiesElementName = "difficulties"
  private val connectionMethodElementName = "connection_method"

  private val freezesReasonElementName = "error"
  private val wantedToTryReasonElementName = "wanted_to_try"
  private val otherEnvironmentReasonElementName = "other_environment"
  private val unintuitiveInterfaceReasonElementName = "unintuitive_interface"
  private val lackOfFeaturesReasonElementName = "lack_of_features"

  private val technologiesElementName = "technologies"
  private val dislikeElementName = "dislike"
  private val restartReasonElementName = "restart_reason"
  private val additionalCommentsElementName = "additional_comments"

  private val afterRestartDevContainers = "dev_containers"
  private val afterRestartWoDevContainers = "without_dev_containers"
  private val afterRestartLocal = "local_ide"

  private val devContainerLocal = "dev_container_local"
  private val devContainerRemote = "dev_container_remote"
  private val sshWoDevContainers = "ssh_without_dev_containers"

  private val noBugs = "no_bugs"

  /**
   * Kept relative to the base class's version; for example, a base version of 1 gives reports
   * tagged 4.
   */
  override val myFeedbackJsonVersion: Int = super.myFeedbackJsonVersion + 3
  override val myFeedbackReportId: String = "rd_survey_feedback"
  override val myTitle: String = RdSurveyFeedbackBundle.message("rd.feedback.dialog.top.title")

  /**
   * Each block's position in this list is its position in the dialog, so reordering the add calls
   * reorders the questions.
   */
  override val myBlocks: List<FeedbackBlock> = mutableListOf<FeedbackBlock>().apply {
    add(H3LabelBlock(RdSurveyFeedbackBundle.message("rd.feedback.dialog.title")))
    add(H3LabelBlock(RdSurveyFeedbackBundle.message("rd.feedback.dialog.title.2")).setBottomGap(BottomGap.MEDIUM))
    // The rating may be left empty; without doNotRequireAnswer the dialog would demand a value.
    add(RatingBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.1.1.title"),overallRatingElementName).doNotRequireAnswer())

    val reasonsToStopUsingTitle = RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.title")
    val reasonsToStopUsingItems = arrayOf(
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.0.label"), performanceReasonElementName),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.1.label"), freezesReasonElementName),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.2.label"), poorConnectionReasonElementName),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.3.label"), errorsReasonElementName),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.4.label"), wantedToTryReasonElementName),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.5.label"), otherEnvironmentReasonElementName),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.6.label"), unintuitiveInterfaceReasonElementName),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.1.7.label"), lackOfFeaturesReasonElementName),
    )
    // The listed items become checkboxes reported under disconnect_reason, and addOtherTextField
    // adds a free-text option to the same group.
    add(CheckBoxGroupBlock(reasonsToStopUsingTitle, listOf(*reasonsToStopUsingItems), disconnectReasonElementName)
          .addOtherTextField(RdSurveyFeedbackBundle.message("rd.feedback.question.other")))

    val afterDisconnectTitle = RdSurveyFeedbackBundle.message("rd.feedback.question.2.2.title")
    val afterDisconnectItems = arrayOf(
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.2.0.label"), afterRestartDevContainers),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.2.1.label"), afterRestartWoDevContainers),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.2.2.2.label"), afterRestartLocal),
    )
    add(CheckBoxGroupBlock(afterDisconnectTitle, listOf(*afterDisconnectItems), afterDisconnectElementName)
          .addOtherTextField(RdSurveyFeedbackBundle.message("rd.feedback.question.2.2.3.label")))
    // A one-row text area for the reason behind the choice made in the preceding group.
    add(TextAreaBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.2.2.4.label"), restartReasonElementName).setRowSize(1))

    val connectionMethodsTitle = RdSurveyFeedbackBundle.message("rd.feedback.question.3.1.1.title")
    val connectionMethodsItems = arrayOf(
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.3.1.1.label"), devContainerLocal),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.3.1.2.label"), devContainerRemote),
      CheckBoxItemData(RdSurveyFeedbackBundle.message("rd.feedback.question.3.1.3.label"), sshWoDevContainers),
    )
    add(CheckBoxGroupBlock(connectionMethodsTitle, listOf(*connectionMethodsItems), connectionMethodElementName)
          .addOtherTextField(RdSurveyFeedbackBundle.message("rd.feedback.question.other")))

    add(RegularLabelBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.3.2.title")))
    // This is the second optional rating, and the label block above it supplies its lead-in text.
    add(RatingBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.3.2.title.2"), howChallengingElementName).doNotRequireAnswer())
    add(TextAreaBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.3.2.1.label"), difficultiesElementName).setRowSize(1))
    add(TextAreaBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.4.1.title"), technologiesElementName).setRowSize(1))

    // Only one fixed choice, no_bugs, is offered; anything else must be entered through the other
    // text field, so answers are either that id or free text.
    add(RadioButtonGroupBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.4.2.title"),
                              listOf(RadioButtonItemData(RdSurveyFeedbackBundle.message("rd.feedback.no"), noBugs)),
                              dislikeElementName).addOtherTextField(RdSurveyFeedbackBundle.message("rd.feedback.question.4.2.2.label")))

    add(RegularLabelBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.6.3.title")))
    add(RegularLabelBlock(RdSurveyFeedbackBundle.message("rd.feedback.question.6.3.title.2")).setBottomGap(BottomGap.MEDIUM))
    // The two label blocks before it serve as the prompt for this closing free-text area.
    add(TextAreaBlock("", additionalCommentsElementName))
  }

  val zendeskTicketTitle: String = "Remote Development Feedback"
  val zendeskFeedbackType: String = "Remote Development Feedback"

  companion object {
    val SURVEY_ID: String = "rd_feedback_survey"
  }

  /**
   * DialogWrapper builds its content only when init() runs. Because Kotlin runs property
   * initializers and init blocks in declaration order, this block is placed last so that myBlocks
   * and the titles already exist.
   */
  init {
    init()
  }
}
