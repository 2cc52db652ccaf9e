/*
 * Fixed error meaning this machine is not linked to the cloud, with code CLOUD_UNAVAILABLE.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class CloudUnavailableException extends BusinessException {

  public CloudUnavailableException() {
    super("Este equipo no está vinculado a la nube", ErrorCodeEnum.CLOUD_UNAVAILABLE);
  }
}
