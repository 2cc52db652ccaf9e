/*
 * Prefixes the detail with a fixed "local music not available" text and tags it
 * LOCAL_MUSIC_UNAVAILABLE.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class LocalMusicUnavailableException extends BusinessException {

  public LocalMusicUnavailableException(String message) {
    super("Música local no disponible: %s".formatted(message), ErrorCodeEnum.LOCAL_MUSIC_UNAVAILABLE);
  }
}
