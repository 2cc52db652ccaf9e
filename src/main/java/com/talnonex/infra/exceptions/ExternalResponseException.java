/*
 * Wraps a failure to decode an external API response and copies the cause's message into its own.
 * Because of that copy, a null cause throws NullPointerException here.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class ExternalResponseException extends BusinessException {

  public ExternalResponseException(Throwable cause) {
    super(
        "La respuesta de la API externa no se puede decodificar: %s".formatted(cause.getMessage()),
        ErrorCodeEnum.EXTERNAL_RESPONSE_ERROR,
        cause
    );
  }
}
