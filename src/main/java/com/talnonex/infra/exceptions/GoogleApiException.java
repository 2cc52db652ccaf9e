/*
 * Both constructors add the same prefix and use GOOGLE_API_ERROR. The second also keeps the
 * underlying cause for the stack trace.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class GoogleApiException extends BusinessException {

  public GoogleApiException(String message) {
    super("Error de la API de Google: %s".formatted(message), ErrorCodeEnum.GOOGLE_API_ERROR);
  }

  public GoogleApiException(String message, Throwable cause) {
    super("Error de la API de Google: %s".formatted(message), ErrorCodeEnum.GOOGLE_API_ERROR, cause);
  }
}
