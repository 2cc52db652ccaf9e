/*
 * Conflict error while the media tools are already installing or updating. It has a fixed message
 * and code RESOURCE_UPDATE_CONFLICT.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class MediaToolsBusyException extends BusinessException {

  public MediaToolsBusyException() {
    super(
        "Las herramientas multimedia ya se están instalando o actualizando, inténtalo más tarde",
        ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT
    );
  }
}
