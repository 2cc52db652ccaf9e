package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

/** La descarga de video no se puede hacer, el motivo va en el mensaje. */
public class VideoUnavailableException extends BusinessException {

    /**
     * The reason goes after the fixed prefix. A null reason is printed as "null".
     */
    public VideoUnavailableException(String message) {
        super("Descarga de video no disponible: %s".formatted(message), ErrorCodeEnum.VIDEO_UNAVAILABLE);
    }
}
