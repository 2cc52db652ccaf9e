package com.talnonex.domain.models;

import com.talnonex.domain.enums.AiProviderEnum;

import java.util.List;

/**
 * Provider choice, run state, last failure and the last draft written.
 */
public record SmartListDraftStatusModel(List<AiProviderEnum> providers, AiProviderEnum provider, boolean running, String failure, SmartListDraftModel draft) {
}
