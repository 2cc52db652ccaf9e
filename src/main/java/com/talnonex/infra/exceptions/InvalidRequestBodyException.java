/*
 * Rejects a request body under INVALID_REQUEST_BODY. The no-argument form uses a generic text,
 * while the other passes a specific message through unprefixed.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class InvalidRequestBodyException extends BusinessException {

  public InvalidRequestBodyException() {
    super("Cuerpo de la petición inválido", ErrorCodeEnum.INVALID_REQUEST_BODY);
  }

  public InvalidRequestBodyException(String message) {
    super(message, ErrorCodeEnum.INVALID_REQUEST_BODY);
  }
}
