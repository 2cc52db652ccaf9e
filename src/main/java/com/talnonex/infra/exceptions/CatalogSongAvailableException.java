/*
 * Rejects an action on a catalog song that is still available on this machine, because the next
 * refresh would recreate it. Code CATALOG_SONG_AVAILABLE.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class CatalogSongAvailableException extends BusinessException {

  public CatalogSongAvailableException(String title) {
    super(
        "La canción <%s> sigue disponible en este equipo, así que el siguiente refresco la crearía de nuevo".formatted(title),
        ErrorCodeEnum.CATALOG_SONG_AVAILABLE
    );
  }
}
