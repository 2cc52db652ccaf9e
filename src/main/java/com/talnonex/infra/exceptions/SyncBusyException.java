package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

/** Hay otra sincronización o verificación de integridad de la carpeta de música en curso. */
public class SyncBusyException extends BusinessException {

    /**
     * Takes no argument. The fixed message covers both a running sync and an integrity check of
     * the music folder.
     */
    public SyncBusyException() {
        super(
                "Ya hay una sincronización o una verificación de integridad de la carpeta de música en curso, inténtalo más tarde",
                ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT);
    }
}
