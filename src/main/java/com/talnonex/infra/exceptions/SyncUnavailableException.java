package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

/** La sincronización no se puede hacer, el motivo va en el mensaje. */
public class SyncUnavailableException extends BusinessException {

    /**
     * The reason goes after the fixed prefix. A null reason is printed as "null".
     */
    public SyncUnavailableException(String message) {
        super("Sincronización no disponible: %s".formatted(message), ErrorCodeEnum.SYNC_UNAVAILABLE);
    }
}
