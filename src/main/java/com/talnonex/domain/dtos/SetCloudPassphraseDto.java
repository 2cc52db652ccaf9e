/*
 * Requires a passphrase that is not blank and keeps it exactly as given.
 */
package com.talnonex.domain.dtos;

import com.talnonex.utils.CheckUtils;

public record SetCloudPassphraseDto(String passphrase) {

	public SetCloudPassphraseDto {
		// Not trimmed: every character of the passphrase takes part in the key.
		CheckUtils.notBlank(passphrase, "passphrase");
	}

}
