/*
 * Carries Google's reason for rejecting a sign-in after a fixed prefix, under GOOGLE_AUTH_ERROR.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class GoogleAuthException extends BusinessException {

  public GoogleAuthException(String message) {
    super("Google rechazó el inicio de sesión: %s".formatted(message), ErrorCodeEnum.GOOGLE_AUTH_ERROR);
  }
}
