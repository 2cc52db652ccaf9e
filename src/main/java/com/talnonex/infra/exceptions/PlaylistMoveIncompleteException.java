/*
 * Raised when a video was added to the target playlist but the move was then not confirmed, so it
 * may sit in both playlists. The message includes the cause's message, so the cause must be
 * non-null.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class PlaylistMoveIncompleteException extends BusinessException {

  public PlaylistMoveIncompleteException(String title, String source, String target, Throwable cause) {
    super(
        "El movimiento de <%s> de <%s> a <%s> no se confirmó después de añadirlo al destino; revisa ambas playlists antes de intentarlo de nuevo: %s".formatted(title, source, target, cause.getMessage()),
        ErrorCodeEnum.PLAYLIST_MOVE_INCOMPLETE,
        cause
    );
  }
}
