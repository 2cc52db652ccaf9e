/*
 * Replaces the disk store failure with a generic message pointing to the logs, keeping the
 * original cause attached under STORAGE_ERROR.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class DiskStorageException extends BusinessException {

  public DiskStorageException(Throwable cause) {
    super("Error del store en disco. Revisa los logs para más información", ErrorCodeEnum.STORAGE_ERROR, cause);
  }
}
