/*
 * Fixed error for a passphrase that fails to open the cloud secrets, carrying code
 * CLOUD_PASSPHRASE_REJECTED.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class CloudPassphraseException extends BusinessException {

  public CloudPassphraseException() {
    super(
        "La passphrase no abre los secretos de la nube",
        ErrorCodeEnum.CLOUD_PASSPHRASE_REJECTED
    );
  }
}
