package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

/** La IA ya está escribiendo una lista y no se puede empezar otra hasta que termine. */
public class SmartListDraftBusyException extends BusinessException {

    /**
     * Reports RESOURCE_UPDATE_CONFLICT, the same code as SyncBusyException, so only the message
     * tells them apart.
     */
    public SmartListDraftBusyException() {
        super("La IA ya está escribiendo una lista, espera a que termine", ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT);
    }
}
