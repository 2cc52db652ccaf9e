package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

/** Las cookies de YouTube Music no sirven (no corresponden a una sesion iniciada). */
public class YouTubeMusicSessionException extends BusinessException {

    /**
     * The detail goes last, after the instruction to copy the cookies again from a signed-in
     * browser.
     */
    public YouTubeMusicSessionException(String message) {
        super(
                "YouTube Music no aceptó las cookies, cópialas de nuevo desde un navegador con la sesión iniciada: %s".formatted(message),
                ErrorCodeEnum.YOUTUBE_MUSIC_SESSION_REJECTED);
    }
}
