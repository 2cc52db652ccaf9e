/*
 * Fixed conflict error while labels are already being analysed, under code
 * RESOURCE_UPDATE_CONFLICT.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class LabelSuggestionsBusyException extends BusinessException {

  public LabelSuggestionsBusyException() {
    super("Los labels ya se están analizando, inténtalo más tarde", ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT);
  }
}
