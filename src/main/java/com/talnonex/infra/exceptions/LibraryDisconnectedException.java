/*
 * Subtype of the unavailable-mirror error, so it shares that error's prefix, code and catch
 * clauses.
 */
package com.talnonex.infra.exceptions;

public class LibraryDisconnectedException extends LibraryUnavailableException {

  public LibraryDisconnectedException(String message) {
    super(message);
  }
}
