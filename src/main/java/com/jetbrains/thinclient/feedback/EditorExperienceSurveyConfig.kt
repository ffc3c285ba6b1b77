/*
 * Configures an external editor-experience survey whose notification is offered only while the
 * registry flag allows it and the project's TimeService reports that it is time to survey. The
 * platform feedback framework reads the survey id, deadline and URL from here, calls
 * checkExtraConditionSatisfied to decide eligibility, and builds the request notification through
 * createNotification.
 */
package com.jetbrains.thinclient.feedback

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.feedback.ExternalFeedbackSurveyConfig
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import kotlinx.datetime.LocalDate

private const val SURVEY_ID = "editor_experience_feedback"

internal class EditorExperienceSurveyConfig : ExternalFeedbackSurveyConfig {
  override val surveyId: String = SURVEY_ID

  /**
   * Feedback is collected only up to and including this day.
   */
  override val lastDayOfFeedbackCollection: LocalDate = LocalDate(2026, 1, 18)

  override val requireIdeEAP: Boolean = false

  override fun getUrlToSurvey(project: Project): String {
    return "https://survey.alchemer.com/s3/8534618/RemDev-experience-survey"
  }

  /**
   * No IDE-level filtering is applied; eligibility is decided entirely by
   * checkExtraConditionSatisfied.
   */
  override fun checkIdeIsSuitable(): Boolean {
    return true
  }

  override val respondNotificationActionLabel: String
    get() = PlatformFrontendSplitBundle.message("notification.editor.experience.survey.respond.label")

  override fun checkExtraConditionSatisfied(project: Project): Boolean {
    // The registry is checked first, so TimeService is not requested at all when the survey is
    // switched off.
    if (!isEnabledByRegistry()) {
      return false
    }

    val timeService = project.service<TimeService>()
    return timeService.itsTimeToSurvey()
  }

  override fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification {
    return RequestFeedbackNotification(
      "EditorExperienceSurvey",
      "",
      PlatformFrontendSplitBundle.message("notification.editor.experience.survey.title")
    )
  }

  /**
   * These hooks record nothing after the notification is shown or answered.
   */
  override fun updateStateAfterRespondActionInvoked(project: Project) {}

  override fun updateStateAfterNotificationShowed(project: Project) {}

  private fun isEnabledByRegistry(): Boolean {
    // Defaults to true, so the survey stays enabled when the key has no value set.
    return Registry.`is`("remoteDev.editor.experience.survey.enabled", true)
  }
}
