/*
 * Checks a request to save a smart list. The name is stripped and must be 1 to 100 characters,
 * rule and sort must pass SmartListUtils, and limit must be null or in range.
 */
package com.talnonex.domain.dtos;

import com.talnonex.domain.models.SmartListSortModel;
import com.talnonex.utils.CheckUtils;
import com.talnonex.utils.SmartListUtils;

import tools.jackson.databind.JsonNode;

public record SaveSmartListDto(String name, JsonNode rule, SmartListSortModel sort, Integer limit) {

	public SaveSmartListDto {
		name = name != null ? name.strip() : null;

		CheckUtils.lengthBetween(name, 1, 100, "name");
		// The rule is required, since evaluating a list needs one; sort and limit may be null.
		CheckUtils.state(rule != null && SmartListUtils.supportedRule(rule), "<rule> no es una regla del contrato");
		CheckUtils.state(SmartListUtils.supportedSort(sort), "<sort> no es un orden del contrato");
		// && binds tighter than ||, so null passes, 0 fails and both 1 and 10000 pass.
		CheckUtils.state(limit == null || limit >= 1 && limit <= 10_000, "<limit> debe ser de 1 a 10.000");
	}

}
