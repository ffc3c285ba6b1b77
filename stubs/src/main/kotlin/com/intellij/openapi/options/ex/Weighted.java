// Stand-in for the host platform's ordering of settings pages: heavier pages first, then by name.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import java.util.Comparator;

public interface Weighted {
  int getWeight();

  Comparator<Configurable> COMPARATOR = Comparator
    .comparingInt((Configurable configurable) -> configurable instanceof Weighted ? -((Weighted)configurable).getWeight() : 0)
    .thenComparing(Configurable::getDisplayName, String.CASE_INSENSITIVE_ORDER);
}
