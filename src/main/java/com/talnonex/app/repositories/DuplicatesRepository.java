/*
 * Stores duplicate-detection results on disk: one analysis per target, scoped by the target id,
 * plus a single list of pairs kept as exceptions.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.DuplicateAnalysisModel;
import com.talnonex.domain.models.DuplicateExceptionsModel;
import com.talnonex.domain.models.DuplicatePairModel;

import java.util.List;
import java.util.Optional;

// Datos de análisis de duplicados.
public class DuplicatesRepository {
  private final DiskStorageRepository repository;

  public DuplicatesRepository(DiskStorageRepository repository) { this.repository = repository; }

  public Optional<DuplicateAnalysisModel> readAnalysis(String targetId) {
    return repository.get(StorageKeyEnum.DUPLICATES_ANALYSIS, targetId, DuplicateAnalysisModel.class);
  }

  public void saveAnalysis(DuplicateAnalysisModel analysis) {
    // The scope comes from the analysis itself, so readAnalysis must be given that same targetId
    // to find it.
    repository.put(StorageKeyEnum.DUPLICATES_ANALYSIS, analysis.targetId(), analysis);
  }

  public List<DuplicatePairModel> readExceptions() {
    // An absent entry yields an immutable empty list.
    return repository.get(StorageKeyEnum.DUPLICATES_EXCEPTIONS, DuplicateExceptionsModel.class)
        .map(DuplicateExceptionsModel::pairs)
        .orElse(List.of());
  }

  public void saveExceptions(List<DuplicatePairModel> pairs) {
    repository.put(StorageKeyEnum.DUPLICATES_EXCEPTIONS, new DuplicateExceptionsModel(pairs));
  }
}
