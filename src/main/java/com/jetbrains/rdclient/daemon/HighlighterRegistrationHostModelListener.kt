/*
 * Callback notified when a highlighter registration host model is created, along with the lifetime
 * that bounds it.
 */
package com.jetbrains.rdclient.daemon

import com.jetbrains.ide.model.highlighterRegistration.HighlighterRegistrationHostModel
import com.jetbrains.rd.util.lifetime.Lifetime

interface HighlighterRegistrationHostModelListener {
  fun onRegistrationHostModelCreated(lifetime: Lifetime, hostModel: HighlighterRegistrationHostModel)
}
