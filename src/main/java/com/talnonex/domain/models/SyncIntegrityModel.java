package com.talnonex.domain.models;

import java.util.List;

/**
 * Result of the last integrity check: when it ran, how many files were read and the issues found.
 */
public record SyncIntegrityModel(long checkedAt, int checked, List<SyncIntegrityIssueModel> issues) {
}
