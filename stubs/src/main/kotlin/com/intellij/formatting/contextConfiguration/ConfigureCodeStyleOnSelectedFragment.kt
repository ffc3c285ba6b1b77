// Stand-in for the host platform's intention that adjusts code style on a selection (frontend-only).
package com.intellij.formatting.contextConfiguration

import com.intellij.codeInsight.intention.IntentionAction

abstract class ConfigureCodeStyleOnSelectedFragment : IntentionAction
