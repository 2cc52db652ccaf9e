/*
 * Conflict error raised while ids are already being assigned to local songs. It shares
 * RESOURCE_UPDATE_CONFLICT with the other busy errors.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class LocalIdentityBusyException extends BusinessException {

  public LocalIdentityBusyException() {
    super(
        "Los ids de las canciones locales ya se están asignando, inténtalo más tarde",
        ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT
    );
  }
}
