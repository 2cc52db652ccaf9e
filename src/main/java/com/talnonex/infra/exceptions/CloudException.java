/*
 * Wraps an error message returned by the cloud into a prefixed message under code CLOUD_ERROR.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class CloudException extends BusinessException {

  public CloudException(String message) {
    super("La nube respondió un error: %s".formatted(message), ErrorCodeEnum.CLOUD_ERROR);
  }
}
