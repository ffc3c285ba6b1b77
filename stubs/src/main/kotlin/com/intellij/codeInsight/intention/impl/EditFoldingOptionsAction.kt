// Stand-in for the host platform's intention that opens the folding settings (frontend-only).
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction

abstract class EditFoldingOptionsAction : IntentionAction
