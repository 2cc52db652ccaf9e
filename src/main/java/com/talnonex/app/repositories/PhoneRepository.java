/*
 * Persists the paired phones as one wrapped list on disk and returns an immutable empty list when
 * none are stored.
 */
package com.talnonex.app.repositories;

import com.talnonex.domain.enums.StorageKeyEnum;
import com.talnonex.domain.models.PairedPhoneListModel;
import com.talnonex.domain.models.PairedPhoneModel;

import java.util.List;

// Teléfonos emparejados.
public class PhoneRepository {
  private final DiskStorageRepository repository;

  public PhoneRepository(DiskStorageRepository repository) { this.repository = repository; }

  public List<PairedPhoneModel> readPhones() {
    return repository.get(StorageKeyEnum.PHONE_LIST, PairedPhoneListModel.class)
        .map(PairedPhoneListModel::phones)
        .orElseGet(List::of);
  }

  public void savePhones(List<PairedPhoneModel> phones) {
    // Saving replaces the entire list, so adding or removing a phone means reading, editing and
    // saving the list back.
    repository.put(StorageKeyEnum.PHONE_LIST, new PairedPhoneListModel(phones));
  }
}
