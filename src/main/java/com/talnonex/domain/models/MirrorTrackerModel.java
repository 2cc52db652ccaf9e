package com.talnonex.domain.models;

import java.util.List;

/**
 * Source files already copied to the mirror, in the version that was copied.
 */
public record MirrorTrackerModel(List<LocalFileModel> files) {
}
