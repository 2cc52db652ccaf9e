/*
 * Wraps the failures of a synchronization as one object.
 */
package com.talnonex.domain.models;

import java.util.List;

public record SyncFailuresModel(List<SyncFailureModel> failures) {
}
