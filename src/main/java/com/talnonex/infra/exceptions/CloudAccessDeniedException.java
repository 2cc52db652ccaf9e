/*
 * Raised when the cloud refuses the token as wrong or revoked. It has a fixed message, code
 * CLOUD_ACCESS_DENIED, and takes no arguments.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class CloudAccessDeniedException extends BusinessException {

  public CloudAccessDeniedException() {
    super(
        "La nube rechazó el token: es incorrecto o fue revocado",
        ErrorCodeEnum.CLOUD_ACCESS_DENIED
    );
  }
}
