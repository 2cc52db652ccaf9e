package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

/** No hay cookies de YouTube Music guardadas todavia. */
public class YouTubeMusicUnavailableException extends BusinessException {

    /**
     * Takes no reason, because there is no stored session to describe. The message asks for the
     * cookies first.
     */
    public YouTubeMusicUnavailableException() {
        super("No hay ninguna sesión de YouTube Music guardada, envía primero sus cookies", ErrorCodeEnum.YOUTUBE_MUSIC_UNAVAILABLE);
    }
}
