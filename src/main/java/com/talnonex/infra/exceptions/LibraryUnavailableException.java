/*
 * Signals an unavailable mirror under LIBRARY_UNAVAILABLE. It is left open for extension, and the
 * disconnected variant builds on it.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class LibraryUnavailableException extends BusinessException {

  public LibraryUnavailableException(String message) {
    super("Espejo no disponible: %s".formatted(message), ErrorCodeEnum.LIBRARY_UNAVAILABLE);
  }
}
