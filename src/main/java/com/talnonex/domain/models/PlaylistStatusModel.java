package com.talnonex.domain.models;

import com.talnonex.domain.enums.VideoAvailabilityEnum;

/**
 * A readable summary of item availabilities and the worst one found.
 */
public record PlaylistStatusModel(String label, VideoAvailabilityEnum state) {
}
