package com.talnonex.domain.models;

import java.util.List;

/**
 * System information grouped in sections.
 */
public record SystemInfoModel(List<SystemInfoSectionModel> sections) {
}
