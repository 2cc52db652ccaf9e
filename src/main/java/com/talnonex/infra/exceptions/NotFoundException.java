/*
 * Generic not-found error for a page or resource, with code RESOURCE_NOT_FOUND and no details.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class NotFoundException extends BusinessException {

  public NotFoundException() {
    super("Página o recurso no encontrado", ErrorCodeEnum.RESOURCE_NOT_FOUND);
  }
}
