/*
 * Reports a refused YouTube request, with a message hinting that the daily quota may be spent.
 * Code GOOGLE_API_FORBIDDEN.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class GoogleForbiddenException extends BusinessException {

  public GoogleForbiddenException(String message) {
    super(
        "YouTube rechazó la petición, puede que su cuota diaria esté gastada: %s".formatted(message),
        ErrorCodeEnum.GOOGLE_API_FORBIDDEN
    );
  }
}
