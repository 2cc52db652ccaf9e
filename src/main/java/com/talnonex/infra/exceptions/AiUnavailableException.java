/*
 * Prefixes the given detail with a fixed "AI not available" text and tags it AI_UNAVAILABLE.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class AiUnavailableException extends BusinessException {

  public AiUnavailableException(String message) {
    super("IA no disponible: %s".formatted(message), ErrorCodeEnum.AI_UNAVAILABLE);
  }
}
