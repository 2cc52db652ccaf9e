/*
 * Raised when no Google session is found, appending the given detail. Code
 * GOOGLE_SESSION_NOT_FOUND.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class GoogleNotFoundSessionException extends BusinessException {

  public GoogleNotFoundSessionException(String message) {
    super("No se encontró la sesión de Google: %s".formatted(message), ErrorCodeEnum.GOOGLE_SESSION_NOT_FOUND);
  }
}
