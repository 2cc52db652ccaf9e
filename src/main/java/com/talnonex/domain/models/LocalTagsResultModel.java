/*
 * Result of writing tags: the count written, plus any failures.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LocalTagsResultModel(int written, List<LocalIdentityFailureModel> failures) {
}
