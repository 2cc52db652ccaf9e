/*
 * One duplicate group: item ids, kind, integer confidence, explanation text, and its list of
 * sources.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.DuplicateKindEnum;
import com.talnonex.domain.enums.DuplicateSourceEnum;

import java.util.List;

public record DuplicateGroupModel(List<String> itemIds, DuplicateKindEnum kind, int confidence, String explanation, List<DuplicateSourceEnum> sources) {
}
