/*
 * Signals an expired Google session, appending the given detail to a fixed prefix under
 * GOOGLE_SESSION_EXPIRED.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class GoogleSessionExpiredException extends BusinessException {

  public GoogleSessionExpiredException(String message) {
    super("La sesión de Google caducó: %s".formatted(message), ErrorCodeEnum.GOOGLE_SESSION_EXPIRED);
  }
}
