/*
 * Duplicate group whose item ids are replaced by entries, each carrying the item together with its
 * playlist.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.DuplicateKindEnum;
import com.talnonex.domain.enums.DuplicateSourceEnum;

import java.util.List;

public record DuplicateResolvedGroupModel(DuplicateKindEnum kind, int confidence, String explanation, List<DuplicateSourceEnum> sources, List<DuplicateEntryModel> entries) {
}
