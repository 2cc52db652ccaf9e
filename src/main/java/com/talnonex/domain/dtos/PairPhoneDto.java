/*
 * Holds a pairing code, trimmed on construction and rejected by CheckUtils when blank.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record PairPhoneDto(String code) {

	public PairPhoneDto {
		// Trimmed first, so a whitespace-only code counts as blank.
		code = code != null ? code.trim() : null;

		CheckUtils.notBlank(code, "code");
	}

}
