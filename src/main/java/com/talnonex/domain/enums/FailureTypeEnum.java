package com.talnonex.domain.enums;

/**
 * Clasificacion tecnica de una excepcion para decidir que respuesta enviar al cliente
 *
 * NOT_FOUND_ERROR: la entidad solicitada no existe.
 *      INTERNAL_SERVER_ERROR: error interno de la aplicacion o dependencia inesperada.
 *      APP_ERROR: error de negocio o de validacion provocado por la operacion solicitada.
 */
public enum FailureTypeEnum {
    /**
     * No string id here; Jackson would write the constant name itself.
     */
    NOT_FOUND_ERROR,
    INTERNAL_SERVER_ERROR,
    APP_ERROR
}
