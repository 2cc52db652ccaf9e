package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

/** La actualización no se puede hacer, el motivo va en el mensaje. */
public class UpdateUnavailableException extends BusinessException {

    /**
     * The reason goes after the fixed prefix. A null reason is printed as "null".
     */
    public UpdateUnavailableException(String message) {
        super("Actualización no disponible: %s".formatted(message), ErrorCodeEnum.UPDATE_UNAVAILABLE);
    }
}
