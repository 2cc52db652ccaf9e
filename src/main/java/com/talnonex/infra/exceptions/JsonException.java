/*
 * Wraps a JSON failure and keeps it as the cause. Its message is read eagerly, so the cause must
 * not be null.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class JsonException extends BusinessException {

  public JsonException(Throwable cause) {
    super("Error de JSON: %s".formatted(cause.getMessage()), ErrorCodeEnum.JSON_ERROR, cause);
  }
}
