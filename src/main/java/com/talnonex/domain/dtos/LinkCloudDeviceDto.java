/*
 * Request body with an owner token, trimmed and then required to be non-blank.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record LinkCloudDeviceDto(String ownerToken) {

	public LinkCloudDeviceDto {
		ownerToken = ownerToken != null ? ownerToken.trim() : null;

		CheckUtils.notBlank(ownerToken, "ownerToken");
	}

}
