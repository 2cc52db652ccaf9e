/*
 * Reports an error answered by the phone. The phone's own numeric code is kept apart from the
 * application's PHONE_API_ERROR and can be read through phoneCode.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class PhoneApiException extends BusinessException {

  private final int phoneCode;

  public PhoneApiException(int phoneCode, String message) {
    super("El teléfono respondió un error: %s".formatted(message), ErrorCodeEnum.PHONE_API_ERROR);
    this.phoneCode = phoneCode;
  }

  public int phoneCode() {
    return phoneCode;
  }
}
