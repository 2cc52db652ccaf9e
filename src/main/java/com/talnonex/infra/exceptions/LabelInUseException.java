/*
 * Refuses a label operation because smart lists still use the label. The lists text is inserted
 * exactly as the caller passes it.
 */
package com.talnonex.infra.exceptions;

import com.talnonex.domain.enums.ErrorCodeEnum;

public class LabelInUseException extends BusinessException {

  public LabelInUseException(String lists) {
    super("Label en uso por las listas inteligentes: %s".formatted(lists), ErrorCodeEnum.LABEL_IN_USE);
  }
}
