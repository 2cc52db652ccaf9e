/*
 * Wraps identity failures under a failures field.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LocalIdentityFailureListModel(List<LocalIdentityFailureModel> failures) {
}
