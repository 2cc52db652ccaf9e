/*
 * Response envelope: success flag, record total, and optional data or error.
 */
package com.talnonex.domain.models;

import java.util.Optional;

public record AppResponseModel(boolean success, long totalRecords, Optional<Object> data, Optional<AppResponseErrorModel> error) {
}
