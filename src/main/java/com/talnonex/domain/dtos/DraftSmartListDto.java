/*
 * Request body for drafting a smart list: a stripped prompt of 3 to 1,000 characters, plus an
 * optional rule, a sort and an optional limit.
 */
package com.talnonex.domain.dtos;

import com.talnonex.domain.models.SmartListSortModel;
import com.talnonex.utils.CheckUtils;
import com.talnonex.utils.SmartListUtils;

import tools.jackson.databind.JsonNode;

public record DraftSmartListDto(String prompt, JsonNode rule, SmartListSortModel sort, Integer limit) {

	public DraftSmartListDto {
		prompt = prompt != null ? prompt.strip() : null;

		CheckUtils.lengthBetween(prompt, 3, 1_000, "prompt");
		CheckUtils.state(rule == null || SmartListUtils.supportedRule(rule), "<rule> no es una regla del contrato");
		// Unlike rule, a null sort is not skipped here, so SmartListUtils.supportedSort alone
		// decides whether null is accepted.
		CheckUtils.state(SmartListUtils.supportedSort(sort), "<sort> no es un orden del contrato");
		CheckUtils.state(limit == null || limit >= 1 && limit <= 10_000, "<limit> debe ser de 1 a 10.000");
	}

}
