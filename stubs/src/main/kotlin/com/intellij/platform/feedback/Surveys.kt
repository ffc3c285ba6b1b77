// Stand-in for the host platform's feedback surveys: a survey asks the user, by a notification, to
// answer a survey on the web; its config tells when it may ask and what the notification says.
package com.intellij.platform.feedback

import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationAction
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import com.intellij.platform.feedback.impl.state.CommonFeedbackSurveyService
import kotlinx.datetime.LocalDate

interface ExternalFeedbackSurveyConfig {
  val surveyId: String
  val lastDayOfFeedbackCollection: LocalDate
  val requireIdeEAP: Boolean
  val respondNotificationActionLabel: String

  fun getUrlToSurvey(project: Project): String
  fun checkIdeIsSuitable(): Boolean
  fun checkExtraConditionSatisfied(project: Project): Boolean
  fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification
  fun updateStateAfterRespondActionInvoked(project: Project)
  fun updateStateAfterNotificationShowed(project: Project)
}

/** A survey answered on the web, at the address its config gives. */
class ExternalFeedbackSurveyType<T : ExternalFeedbackSurveyConfig>(val config: T)

abstract class FeedbackSurvey {
  protected abstract val feedbackSurveyType: ExternalFeedbackSurveyType<*>

  /**
   * Asks the user to answer, unless the survey may not ask now (answered, over, EAP-only, or its
   * config's conditions unmet); a test asks regardless. The respond action opens the survey's page.
   */
  fun showNotification(project: Project, forTest: Boolean = false) {
    val config = feedbackSurveyType.config
    // An EAP-only survey never asks here, because this stub treats the IDE as never EAP. The
    // platform asks when the IDE is EAP.
    if (!forTest && (CommonFeedbackSurveyService.checkIsFeedbackSurveyAnswerSent(config.surveyId) ||
                     java.time.LocalDate.now() > java.time.LocalDate.parse(config.lastDayOfFeedbackCollection.toString()) ||
                     config.requireIdeEAP || !config.checkIdeIsSuitable() || !config.checkExtraConditionSatisfied(project))) return
    val notification = config.createNotification(project, forTest)
    notification.addAction(NotificationAction.createSimpleExpiring(config.respondNotificationActionLabel) {
      BrowserUtil.browse(config.getUrlToSurvey(project))
      CommonFeedbackSurveyService.feedbackSurveyAnswerSent(config.surveyId)
      config.updateStateAfterRespondActionInvoked(project)
    })
    notification.notify(project)
    config.updateStateAfterNotificationShowed(project)
  }
}
