// Stand-in for the host platform's per-document markup models, one per document and project.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.MarkupModelImpl;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class DocumentMarkupModel {
  private static final Key<ConcurrentHashMap<Object, MarkupModel>> MODELS = new Key<>("DocumentMarkupModel.models");
  private static final Object NO_PROJECT = new Object();

  private DocumentMarkupModel() {
  }

  /** The document's markup model in the project; created when [create] is true, else null when there is none. */
  public static MarkupModel forDocument(Document document, Project project, boolean create) {
    ConcurrentHashMap<Object, MarkupModel> models;
    synchronized (document) {
      models = document.getUserData(MODELS);
      if (models == null) {
        models = new ConcurrentHashMap<>();
        document.putUserData(MODELS, models);
      }
    }
    Object key = project != null ? project : NO_PROJECT;
    return create ? models.computeIfAbsent(key, k -> new MarkupModelImpl(document)) : models.get(key);
  }

  /** The markup models the document has, of every project. */
  public static List<MarkupModel> getExistingMarkupModels(Document document) {
    ConcurrentHashMap<Object, MarkupModel> models = document.getUserData(MODELS);
    return models == null ? List.of() : new ArrayList<>(models.values());
  }
}
