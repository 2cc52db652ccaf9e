/*
 * Serves smart lists stored as JSON records in the cloud LISTS collection, which also holds manual
 * lists that the lookups here reject or skip. Each record is decoded into a SmartListModel. Lists
 * whose schema SmartListUtils supports are evaluated against catalog songs at the current time,
 * while unsupported ones are reported without songs. Writes go through save, which stores the
 * encoded model under its id and then reads it back, so create and update return details evaluated
 * from what was stored.
 */
package com.talnonex.app.services;

import com.talnonex.domain.dtos.SaveSmartListDto;
import com.talnonex.domain.enums.CloudCollectionEnum;
import com.talnonex.domain.models.CatalogSongEntryModel;
import com.talnonex.domain.models.CloudRecordModel;
import com.talnonex.domain.models.PhoneCatalogListModel;
import com.talnonex.domain.models.SmartListDetailsModel;
import com.talnonex.domain.models.SmartListModel;
import com.talnonex.domain.models.SmartListSummaryModel;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.utils.JsonUtils;
import com.talnonex.utils.SmartListUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

public class SmartListService {
  /**
   * Kind value that marks a manual list; stored rejects such records, so read, update and delete
   * treat them as not found.
   */
  private static final String MANUAL = "manual";
  private static final String SMART = "smart";

  private final CloudService cloudService;
  private final CatalogService catalogService;

  public SmartListService(CloudService cloudService, CatalogService catalogService) {
    this.cloudService = cloudService;
    this.catalogService = catalogService;
  }

  /**
   * Summaries are sorted by name lowercased with the root locale, so the order does not depend on
   * the machine's locale.
   */
  public List<SmartListSummaryModel> list() {
    // The catalog and the clock are read once, so every summary is evaluated against the same
    // songs and the same instant.
    var songs = catalogService.read().songs();
    var now = System.currentTimeMillis();
    return cloudService.read(CloudCollectionEnum.LISTS).stream()
      .filter(record -> !MANUAL.equals(JsonUtils.decode(record.data(), SmartListModel.class).kind()))
      .map(record -> summary(record, songs, now))
      .sorted(Comparator.comparing(list -> list.name().toLowerCase(Locale.ROOT)))
      .toList();
  }

  public SmartListDetailsModel read(String id) {
    var list = stored(id);
    var supported = SmartListUtils.supported(list);
    // Unsupported lists still return their stored rule, sort and limit, but with an empty song
    // list instead of an evaluation.
    return new SmartListDetailsModel(
      id, list.name(), supported, list.rule(), list.sort(), list.limit(),
      supported ? evaluate(list) : List.of()
    );
  }

  /**
   * Evaluates each supported list against the given songs rather than the stored catalog, keeping
   * only matched song ids and tagging every entry as smart.
   */
  public List<PhoneCatalogListModel> computed(List<CatalogSongEntryModel> songs) {
    var now = System.currentTimeMillis();
    return cloudService.read(CloudCollectionEnum.LISTS).stream()
      .map(record -> Map.entry(record.id(), JsonUtils.decode(record.data(), SmartListModel.class)))
      .filter(entry -> SmartListUtils.supported(entry.getValue()))
      .map(entry -> new PhoneCatalogListModel(
        entry.getKey(), entry.getValue().name(), SMART,
        SmartListUtils.evaluate(entry.getValue(), songs, now).stream().map(CatalogSongEntryModel::id).toList()
      ))
      .toList();
  }

  /**
   * Evaluates a list that is never stored.
   */
  public List<CatalogSongEntryModel> preview(SaveSmartListDto dto) {
    return evaluate(model(dto, Map.of()));
  }

  public SmartListDetailsModel create(SaveSmartListDto dto) {
    // New lists get a random UUID and no extra fields.
    return save(UUID.randomUUID().toString(), model(dto, Map.of()));
  }

  public SmartListDetailsModel update(String id, SaveSmartListDto dto) {
    // stored throws NotFoundException first if the id is missing or manual; otherwise its extra
    // fields are carried into the new model so the save keeps them.
    return save(id, model(dto, stored(id).extra()));
  }

  public void delete(String id) {
    // Fails with NotFoundException unless the id names an existing smart list
    read(id);
    cloudService.delete(CloudCollectionEnum.LISTS, id);
  }

  /**
   * Linear scan over all records; the first one with a matching id wins.
   */
  private SmartListModel stored(String id) {
    var record = cloudService.read(CloudCollectionEnum.LISTS).stream()
      .filter(candidate -> candidate.id().equals(id))
      .findFirst()
      .orElseThrow(NotFoundException::new);
    var model = JsonUtils.decode(record.data(), SmartListModel.class);
    if (MANUAL.equals(model.kind())) {
      throw new NotFoundException();
    }
    return model;
  }

  private SmartListDetailsModel save(String id, SmartListModel list) {
    cloudService.save(CloudCollectionEnum.LISTS, Map.of(id, JsonUtils.encode(list)));
    // Reading back decodes and evaluates the list again, so the result reflects what was just
    // stored.
    return read(id);
  }

  private SmartListModel model(SaveSmartListDto dto, Map<String, JsonNode> extra) {
    // Always stamps the current schema version and the smart kind, whatever list the dto replaces.
    return new SmartListModel(SmartListUtils.SCHEMA_VERSION, SMART, dto.name(), dto.rule(), dto.sort(), dto.limit(), extra);
  }

  private List<CatalogSongEntryModel> evaluate(SmartListModel list) {
    return SmartListUtils.evaluate(list, catalogService.read().songs(), System.currentTimeMillis());
  }

  private SmartListSummaryModel summary(CloudRecordModel record, List<CatalogSongEntryModel> songs, long now) {
    var list = JsonUtils.decode(record.data(), SmartListModel.class);
    if (!SmartListUtils.supported(list)) {
      // Unsupported lists report zero matched and zero available songs without being evaluated.
      return new SmartListSummaryModel(record.id(), list.name(), false, 0, 0);
    }
    var matched = SmartListUtils.evaluate(list, songs, now);
    // The last count only includes matched songs flagged available, so it is never above the
    // matched size.
    return new SmartListSummaryModel(
      record.id(), list.name(), true, matched.size(),
      (int) matched.stream().filter(CatalogSongEntryModel::available).count()
    );
  }
}
