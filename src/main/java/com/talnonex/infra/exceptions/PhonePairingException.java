/*
 * Carries the phone's reason for refusing pairing after a fixed prefix, under
 * PHONE_PAIRING_REJECTED.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class PhonePairingException extends BusinessException {

  public PhonePairingException(String message) {
    super("El teléfono rechazó el emparejamiento: %s".formatted(message), ErrorCodeEnum.PHONE_PAIRING_REJECTED);
  }
}
