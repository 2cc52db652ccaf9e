package com.talnonex.utils;

import com.talnonex.domain.models.CatalogSongEntryModel;
import com.talnonex.domain.models.SmartListModel;
import com.talnonex.domain.models.SmartListSortModel;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import tools.jackson.databind.JsonNode;

/** Evaluates smart lists against the catalog. */
public final class SmartListUtils {

  /**
   * supported accepts only this exact version.
   */
  public static final int SCHEMA_VERSION = 1;
  /** Stored kind of a smart list. */
  public static final String KIND = "smart";
  /** Stored kind of a manual playlist. */
  public static final String MANUAL_KIND = "manual";

  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000.
   */
  private static final long DAY_MILLIS = 86_400_000L;

  /**
   * Fields of the contract with every operator each one accepts.
   */
  private static final Map<String, Set<String>> OPERATORS = Map.ofEntries(
    Map.entry("title", Set.of("is", "contains", "in", "missing")),
    Map.entry("artist", Set.of("is", "contains", "in", "missing")),
    Map.entry("collection", Set.of("is", "in")),
    Map.entry("folder", Set.of("is", "contains", "in")),
    Map.entry("label", Set.of("is", "in", "missing")),
    Map.entry("rating", Set.of("is", "between", "missing")),
    Map.entry("duration", Set.of("between", "missing")),
    Map.entry("added", Set.of("between", "within", "missing")),
    Map.entry("published", Set.of("between", "within", "missing")),
    Map.entry("liked", Set.of("is")),
    Map.entry("plays", Set.of("is", "between")),
    Map.entry("skips", Set.of("is", "between")),
    Map.entry("played", Set.of("between", "within", "missing"))
  );

  /**
   * Accessor of every sortable field of a song.
   */
  private static final Map<String, Function<CatalogSongEntryModel, Comparable<?>>> SORTS = Map.of(
    "title", song -> PlaylistUtils.searchable(song.title()),
    "artist", song -> song.artist() == null ? null : PlaylistUtils.searchable(song.artist()),
    "duration", CatalogSongEntryModel::duration,
    "rating", CatalogSongEntryModel::rating,
    "added", CatalogSongEntryModel::addedAt,
    "published", CatalogSongEntryModel::publishedAt,
    "plays", CatalogSongEntryModel::plays,
    "skips", CatalogSongEntryModel::skips,
    "played", CatalogSongEntryModel::lastPlayed
  );

  private SmartListUtils() {
  }

  /**
   * Tells if the phone can understand a model: the rule and the sort both within the contract.
   *
   * @param list received or served model
   *
   * @return true only for a smart list of the current schema with a known rule
   */
  public static boolean supported(SmartListModel list) {
    // schemaVersion is checked for null first, so comparing it to an int never unboxes null.
    return list.schemaVersion() != null
      && list.schemaVersion() == SCHEMA_VERSION
      && KIND.equals(list.kind())
      && list.rule() != null
      && supportedRule(list.rule())
      && supportedSort(list.sort());
  }

  /**
   * Tells if a rule node is one of the shapes defined by the contract.
   *
   * @param node rule node to validate
   *
   * @return true only when every group, condition, operator and value is valid
   */
  public static boolean supportedRule(JsonNode node) {
    // A node is all, any or not with exactly one key, or else a leaf condition; a node that mixes
    // a group key with anything else is rejected.
    if (!node.isObject()) {
      return false;
    }
    if (node.has("all")) {
      return node.size() == 1 && supportedGroup(node.get("all"));
    }
    if (node.has("any")) {
      return node.size() == 1 && supportedGroup(node.get("any"));
    }
    if (node.has("not")) {
      return node.size() == 1 && supportedRule(node.get("not"));
    }
    // An unknown or absent field finds no operator set and fails.
    final Set<String> operators = OPERATORS.get(node.path("field").asString(""));
    final String operator = node.path("operator").asString("");
    return operators != null && operators.contains(operator) && supportedValue(operator, node.path("value"));
  }

  /**
   * Tells if a rule node references a label, at any depth of its groups.
   *
   * @param node    rule node to inspect
   * @param labelId id of the label to look for
   *
   * @return true when some label operator mentions it
   */
  public static boolean usesLabel(JsonNode node, String labelId) {
    // Walks every child of non-label nodes, so a label is found under all, any and not at any
    // depth.
    if (node == null) {
      return false;
    }
    if (!"label".equals(node.path("field").asString(""))) {
      return node.valueStream().anyMatch(child -> usesLabel(child, labelId));
    }
    final JsonNode value = node.path("value");
    // An in condition holds an array of ids, an is condition a single id.
    return value.isArray()
      ? value.valueStream().anyMatch(item -> labelId.equals(item.asString("")))
      : labelId.equals(value.asString(""));
  }

  /**
   * Tells if a sort order is one the contract defines.
   *
   * @param sort sort node to validate, or null for the default order
   *
   * @return true when every value is a known field and direction
   */
  public static boolean supportedSort(SmartListSortModel sort) {
    // Null stands for the default order and is always accepted.
    return sort == null || (
      sort.field() != null && SORTS.containsKey(sort.field())
        && ("asc".equals(sort.direction()) || "desc".equals(sort.direction()))
    );
  }

  /**
   * Decides if a song passes the rule, where time based conditions measure from {@code now}.
   *
   * @param node rule node to evaluate
   * @param song song to test
   * @param now  instant of the evaluation
   *
   * @return true when the song passes every group
   */
  public static boolean matches(JsonNode node, CatalogSongEntryModel song, long now) {
    // Expects a node already accepted by supportedRule; a leaf without field or operator would
    // throw here.
    if (node.has("all")) {
      return node.get("all").valueStream().allMatch(child -> matches(child, song, now));
    }
    if (node.has("any")) {
      return node.get("any").valueStream().anyMatch(child -> matches(child, song, now));
    }
    if (node.has("not")) {
      return !matches(node.get("not"), song, now);
    }
    final String field = node.get("field").asString();
    final String operator = node.get("operator").asString();
    final JsonNode value = node.path("value");
    // missing is decided by presence alone, before any value is read.
    if ("missing".equals(operator)) {
      return missing(field, song);
    }
    return switch (field) {
      case "title" -> matchesText(operator, value, song.title());
      case "artist" -> matchesText(operator, value, song.artist());
      case "collection" -> anyValue(operator, value, collection(song)::equals);
      case "folder" -> matchesFolder(operator, value, song);
      case "label" -> anyValue(operator, value, song.labels()::contains);
      case "rating" -> matchesNumber(operator, value, song.rating() == null ? null : song.rating().longValue(), now);
      case "duration" -> matchesNumber(operator, value, song.duration() == null ? null : song.duration().longValue(), now);
      case "added" -> matchesNumber(operator, value, song.addedAt(), now);
      case "published" -> matchesNumber(operator, value, song.publishedAt(), now);
      case "liked" -> song.liked() == value.asBoolean();
      // plays and skips always hold a number, so is 0 matches songs never played or never skipped.
      case "plays" -> matchesNumber(operator, value, (long) song.plays(), now);
      case "skips" -> matchesNumber(operator, value, (long) song.skips(), now);
      case "played" -> matchesNumber(operator, value, song.lastPlayed(), now);
      default -> matchesNumber(operator, value, song.addedAt(), now);
    };
  }

  /**
   * Compares two values of a field, missing ones going last.
   *
   * @param sort sort order, or null for ascending by title
   *
   * @return comparator over songs
   */
  public static Comparator<CatalogSongEntryModel> comparator(SmartListSortModel sort) {
    // Requires a sort accepted by supportedSort, since an unknown field has no accessor. The id
    // tiebreak gives equal values one fixed order, so a limited list keeps the same songs between
    // evaluations.
    final SmartListSortModel order = Objects.requireNonNullElse(sort, new SmartListSortModel("title", "asc"));
    return ((Comparator<CatalogSongEntryModel>) (first, second) -> compare(
      SORTS.get(order.field()).apply(first),
      SORTS.get(order.field()).apply(second),
      "desc".equals(order.direction())
    )).thenComparing(CatalogSongEntryModel::id);
  }

  /**
   * Resolves a smart list: the songs that pass its rule, in the order and size it asks for.
   *
   * @param list    smart model to resolve
   * @param catalog songs the rule is tested against
   * @param now     instant of the evaluation
   *
   * @return sorted and limited list of passing songs
   */
  public static List<CatalogSongEntryModel> evaluate(SmartListModel list, List<CatalogSongEntryModel> catalog, long now) {
    // Sorting before the limit keeps the first songs of the order, such as the 50 most played.
    return catalog.stream()
      .filter(song -> matches(list.rule(), song, now))
      .sorted(comparator(list.sort()))
      .limit(list.limit() != null ? list.limit() : Long.MAX_VALUE)
      .toList();
  }

  /** Orders two possibly missing values, flipping real ones when the order is descending. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static int compare(Comparable first, Comparable second, boolean descending) {
    // Missing values go last in both directions, since only real comparisons are flipped.
    if (first == null || second == null) {
      return first == second ? 0 : first == null ? 1 : -1;
    }
    final int comparison = first.compareTo(second);
    return descending ? -comparison : comparison;
  }

  private static boolean supportedGroup(JsonNode group) {
    // An empty group is rejected, so all or any of nothing never reaches matches.
    return group.isArray() && !group.isEmpty() && group.valueStream().allMatch(SmartListUtils::supportedRule);
  }

  private static boolean supportedValue(String operator, JsonNode value) {
    return switch (operator) {
      // There must be no value key at all; even an explicit null fails.
      case "missing" -> value.isMissingNode();
      case "is" -> value.isValueNode() && !value.isNull() && !value.isMissingNode();
      case "contains" -> value.isString() && !value.asString().isBlank();
      // The items of an in array are not checked here.
      case "in" -> value.isArray() && !value.isEmpty();
      // within needs a positive day count.
      case "within" -> value.isNumber() && value.asLong() > 0;
      // Exactly two slots, each a number or null, with at least one number: [null, 5] passes,
      // while [null, null] and ["3", 5] fail.
      case "between" -> value.isArray()
        && value.size() == 2
        && (value.get(0).isNumber() || value.get(1).isNumber())
        && (value.get(0).isNumber() || value.get(0).isNull())
        && (value.get(1).isNumber() || value.get(1).isNull());
      default -> false;
    };
  }

  private static boolean missing(String field, CatalogSongEntryModel song) {
    return switch (field) {
      // A blank title or artist counts as missing, not only an absent one.
      case "artist" -> song.artist() == null || song.artist().isBlank();
      case "title" -> song.title() == null || song.title().isBlank();
      case "label" -> song.labels().isEmpty();
      case "rating" -> song.rating() == null;
      case "duration" -> song.duration() == null;
      case "added" -> song.addedAt() == null;
      case "published" -> song.publishedAt() == null;
      case "played" -> song.lastPlayed() == null;
      default -> song.addedAt() == null;
    };
  }

  /** True when at least one expected value satisfies the matcher. */
  private static boolean anyValue(String operator, JsonNode value, Predicate<String> matcher) {
    // in passes when any listed item matches; the other operators test the value itself.
    return "in".equals(operator)
      ? value.valueStream().anyMatch(item -> matcher.test(item.asString()))
      : matcher.test(value.asString());
  }

  /** A folder id matches itself and everything under it; contains matches part of an id. */
  private static boolean matchesFolder(String operator, JsonNode value, CatalogSongEntryModel song) {
    // contains compares after PlaylistUtils.searchable on both sides.
    if ("contains".equals(operator)) {
      return song.folders().stream()
        .anyMatch(folder -> PlaylistUtils.searchable(folder).contains(PlaylistUtils.searchable(value.asString())));
    }
    // A folder id matches itself and any id below it after a slash: "rock" matches "rock/live" but
    // not "rockabilly".
    return anyValue(operator, value, wanted -> song.folders().stream()
      .anyMatch(folder -> folder.equals(wanted) || folder.startsWith("%s/".formatted(wanted))));
  }

  private static boolean matchesText(String operator, JsonNode value, String text) {
    // A song without the text never matches, whatever the operator; only missing selects it.
    if (text == null) {
      return false;
    }
    final String normalized = PlaylistUtils.searchable(text);
    if ("contains".equals(operator)) {
      return normalized.contains(PlaylistUtils.searchable(value.asString()));
    }
    return anyValue(operator, value, wanted -> normalized.equals(PlaylistUtils.searchable(wanted)));
  }

  private static boolean matchesNumber(String operator, JsonNode value, Long number, long now) {
    // An absent number never matches, so only missing selects songs that lack it.
    if (number == null) {
      return false;
    }
    // Both between bounds are inclusive, and a null bound leaves that side open.
    return switch (operator) {
      case "is" -> number == value.asLong();
      // within 90 keeps values no older than 90 × 86,400,000 = 7,776,000,000 ms before now.
      case "within" -> number >= now - value.asLong() * DAY_MILLIS;
      // between
      default -> (value.get(0).isNull() || number >= value.get(0).asLong())
        && (value.get(1).isNull() || number <= value.get(1).asLong());
    };
  }

  private static String collection(CatalogSongEntryModel song) {
    // This is the same "youtube:" prefix test the catalog context uses for its totals.
    return song.id().startsWith("youtube:") ? "youtube" : "local";
  }
}
