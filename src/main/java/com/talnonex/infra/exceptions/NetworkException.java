/*
 * Wraps a network failure with the caller's message and cause under NETWORK_ERROR.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class NetworkException extends BusinessException {

  public NetworkException(String message, Throwable cause) {
    super(message, ErrorCodeEnum.NETWORK_ERROR, cause);
  }
}
