package com.talnonex.domain.models;

import java.util.List;

/**
 * Wraps the paired phones as one stored object.
 */
public record PairedPhoneListModel(List<PairedPhoneModel> phones) {
}
