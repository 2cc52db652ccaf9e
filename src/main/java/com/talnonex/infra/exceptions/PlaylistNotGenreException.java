/*
 * Rejects adding or moving videos with a playlist that is not a genre playlist. This is reported
 * as RESOURCE_UPDATE_CONFLICT, not as a request error.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class PlaylistNotGenreException extends BusinessException {

  public PlaylistNotGenreException(String title) {
    super(
        "Los videos solo se añaden a playlists de género o se mueven entre ellas, y <%s> no es una".formatted(title),
        ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT
    );
  }
}
