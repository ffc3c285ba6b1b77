// Stand-in for the host platform's Search Everywhere contributors: a tab's (or group's) source of
// items for a pattern, with its actions, renderer and the handling of the item chosen.
package com.intellij.ide.actions.searcheverywhere;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.Processor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import javax.swing.ListCellRenderer;

public interface SearchEverywhereContributor<Item> extends Disposable {
  ExtensionPointName<SearchEverywhereContributorFactory<?>> EP_NAME = ExtensionPointName.create("com.intellij.searchEverywhereContributor");

  String getSearchProviderId();

  String getGroupName();

  int getSortWeight();

  boolean showInFindResults();

  default boolean isShownInSeparateTab() {
    return false;
  }

  default boolean isDumbAware() {
    return true;
  }

  default List<AnAction> getActions(Runnable onChanged) {
    return List.of();
  }

  void fetchElements(String pattern, ProgressIndicator progressIndicator, Processor<? super Item> consumer);

  boolean processSelectedItem(Item selected, int modifiers, String searchText);

  ListCellRenderer<? super Item> getElementsRenderer();

  /** What an item gives to the data contexts of the list it is shown in. */
  default List<BiConsumer<Item, DataSink>> getDataProviders() {
    return new ArrayList<>();
  }

  @Override
  default void dispose() {
  }
}
