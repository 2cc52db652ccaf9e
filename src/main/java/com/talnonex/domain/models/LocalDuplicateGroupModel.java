/*
 * Local duplicate group that combines playlist entries with local songs and also carries kind,
 * confidence, explanation and sources.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.DuplicateKindEnum;
import com.talnonex.domain.enums.DuplicateSourceEnum;

import java.util.List;

public record LocalDuplicateGroupModel(DuplicateKindEnum kind, int confidence, String explanation, List<DuplicateSourceEnum> sources, List<DuplicateEntryModel> entries, List<LocalSongModel> songs) {
}
