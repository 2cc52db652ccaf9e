package com.talnonex.infra.logging;

import ch.qos.logback.core.PropertyDefinerBase;

import com.talnonex.domain.constants.AppConstants;

/** Resuelve la carpeta del log (ver {@link AppConstants#HOME_DIR}). */
public class LogDirectoryPropertyDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        // Logback calls this while reading its configuration, so the log folder follows HOME_DIR
        // instead of a path written in the XML.
        return AppConstants.HOME_DIR.toString();
    }
}
