/*
 * Signals that a phone is not available, appending the given detail. Code PHONE_UNAVAILABLE.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class PhoneUnavailableException extends BusinessException {

  public PhoneUnavailableException(String message) {
    super("Teléfono no disponible: %s".formatted(message), ErrorCodeEnum.PHONE_UNAVAILABLE);
  }
}
