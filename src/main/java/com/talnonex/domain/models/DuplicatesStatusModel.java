/*
 * Overall duplicate status: available providers, chosen provider, status per target, and the local
 * target.
 */
package com.talnonex.domain.models;

import com.talnonex.domain.enums.AiProviderEnum;

import java.util.List;

public record DuplicatesStatusModel(List<AiProviderEnum> providers, AiProviderEnum provider, List<DuplicateTargetModel> targets, LocalDuplicatesTargetModel local) {
}
