/*
 * Fixed error telling the caller to wait and retry, with code RESOURCE_RATE_LIMITED.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class RateLimitException extends BusinessException {

  public RateLimitException() {
    super("Recurso limitado. Espera un tiempo e inténtalo de nuevo", ErrorCodeEnum.RESOURCE_RATE_LIMITED);
  }
}
