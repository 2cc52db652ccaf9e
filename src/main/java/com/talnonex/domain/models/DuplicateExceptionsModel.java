/*
 * Wraps a list of DuplicatePairModel entries under a pairs field.
 */
package com.talnonex.domain.models;

import java.util.List;

public record DuplicateExceptionsModel(List<DuplicatePairModel> pairs) {
}
