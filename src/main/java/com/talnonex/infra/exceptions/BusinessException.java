/*
 * Carries an application failure together with an ErrorCodeEnum, which supplies both the numeric
 * error code and the HTTP status.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

import io.javalin.http.HttpStatus;

/**
 * Base of the application's failures: a message with the error code and HTTP status it maps to.
 */
public class BusinessException extends RuntimeException {

  private final ErrorCodeEnum code;

  public BusinessException() {
    // This delegates to the message constructor and from there to GENERIC_ERROR.
    this("Error inesperado de la aplicación");
  }

  public BusinessException(String message) {
    this(message, ErrorCodeEnum.GENERIC_ERROR);
  }

  public BusinessException(String message, Throwable cause) {
    this(message, ErrorCodeEnum.GENERIC_ERROR, cause);
  }

  public BusinessException(String message, ErrorCodeEnum code) {
    super(message);
    this.code = code;
  }

  public BusinessException(String message, ErrorCodeEnum code, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  /**
   * Both accessors read from the enum, so a code always maps to the same number and status.
   */
  public int errorCode() {
    return code.code();
  }

  public HttpStatus status() {
    return code.status();
  }
}
