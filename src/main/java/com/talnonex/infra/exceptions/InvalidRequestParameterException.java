/*
 * Names the offending request parameter after a fixed prefix and tags it
 * INVALID_REQUEST_PARAMETER.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class InvalidRequestParameterException extends BusinessException {

  public InvalidRequestParameterException(String parameter) {
    super("Parámetro de la petición inválido: %s".formatted(parameter), ErrorCodeEnum.INVALID_REQUEST_PARAMETER);
  }
}
