/*
 * Signals a failure from the AI service under AI_ERROR. The message passes through unprefixed,
 * optionally with the underlying cause attached.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class AiException extends BusinessException {

  public AiException(String message) {
    super(message, ErrorCodeEnum.AI_ERROR);
  }

  public AiException(String message, Throwable cause) {
    super(message, ErrorCodeEnum.AI_ERROR, cause);
  }
}
