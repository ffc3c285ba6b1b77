// Stand-in for the host platform's intention action that wraps another one.
package com.intellij.codeInsight.intention;

public interface IntentionActionDelegate {
  IntentionAction getDelegate();

  /** The action at the end of the chain of wrappers. */
  static IntentionAction unwrap(IntentionAction action) {
    IntentionAction current = action;
    while (current instanceof IntentionActionDelegate delegate) current = delegate.getDelegate();
    return current;
  }
}
