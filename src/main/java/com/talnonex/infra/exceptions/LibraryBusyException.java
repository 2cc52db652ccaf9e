/*
 * Conflict error naming a mirror that is already updating, telling the caller to retry later.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class LibraryBusyException extends BusinessException {

  public LibraryBusyException(String library) {
    super("El espejo <%s> ya se está actualizando, inténtalo más tarde".formatted(library), ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT);
  }
}
