/*
 * Identity run status: running and enabled flags, song and progress counters, and the failures.
 */
package com.talnonex.domain.models;

import java.util.List;

public record LocalIdentityStatusModel(boolean running, boolean enabled, int songs, int tagged, int fallback, int pending, int processed, int assigned, List<LocalIdentityFailureModel> failures) {
}
