/*
 * Reports that duplicate analysis for the given title is already running. It shares
 * RESOURCE_UPDATE_CONFLICT with the other busy errors.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class DuplicatesBusyException extends BusinessException {

  public DuplicatesBusyException(String title) {
    super(
        "Los duplicados de <%s> ya se están analizando, inténtalo más tarde".formatted(title),
        ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT
    );
  }
}
