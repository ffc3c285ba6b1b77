// Stand-in for the host platform's processors of PSI elements: answering false stops the walk.
package com.intellij.psi.search;

public interface PsiElementProcessor<T> {
  boolean execute(T element);
}
