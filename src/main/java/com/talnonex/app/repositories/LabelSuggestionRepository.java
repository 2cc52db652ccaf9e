/*
 * Loads and saves the label suggestions as one disk entry.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.LabelSuggestionsModel;

import java.util.List;

// Guarda las etiquetas sugeridas en el disco.
public class LabelSuggestionRepository {
  private final DiskStorageRepository repository;

  public LabelSuggestionRepository(DiskStorageRepository repository) { this.repository = repository; }

  public LabelSuggestionsModel read() {
    // When nothing is stored, returns a model with two empty immutable lists; because orElse is
    // evaluated eagerly, this default is built on every call.
    return repository.get(StorageKeyEnum.LABEL_SUGGESTIONS, LabelSuggestionsModel.class)
        .orElse(new LabelSuggestionsModel(List.of(), List.of()));
  }

  public void save(LabelSuggestionsModel suggestions) {
    repository.put(StorageKeyEnum.LABEL_SUGGESTIONS, suggestions);
  }
}
