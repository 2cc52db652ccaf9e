package com.talnonex.utils;

import com.talnonex.domain.constants.SmartListDraftConstants;
import com.talnonex.domain.dtos.DraftSmartListDto;
import com.talnonex.domain.dtos.SmartListDraftAnswerDto;
import com.talnonex.domain.dtos.SmartListDraftConditionDto;
import com.talnonex.domain.dtos.SmartListDraftGroupDto;
import com.talnonex.domain.models.AiJsonRequestModel;
import com.talnonex.domain.models.AiJsonResponseModel;
import com.talnonex.domain.models.CatalogLabelEntryModel;
import com.talnonex.domain.models.CatalogModel;
import com.talnonex.domain.models.CatalogSongEntryModel;
import com.talnonex.domain.models.SmartListDraftModel;
import com.talnonex.domain.models.SmartListSortModel;
import com.talnonex.infra.exceptions.AiException;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import tools.jackson.databind.JsonNode;

/** Builds the prompt and the answer of the smart list drafting. */
public final class SmartListDraftUtils {

  private SmartListDraftUtils() {
  }

  /**
   * The catalog summary that lets the AI ground its rules: every label in use, the folders ordered
   * by how many songs they hold, at most 200 of them, and the totals of the collection.
   *
   * @param catalog     phone catalog the list runs on
   * @param folderNames displayable name of every folder the catalog references
   *
   * @return finished context text for the prompt
   */
  public static String context(CatalogModel catalog, Map<String, String> folderNames) {
    // Counts songs per label id, one per song that carries it; a label no song uses is absent here
    // and prints as 0 songs below.
    final Map<String, Long> labelSongs = catalog.songs().stream()
      .flatMap(song -> song.labels().stream())
      .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    // Only folders that some song references appear, so an empty folder never reaches the prompt.
    final Map<String, Long> folderSongs = catalog.songs().stream()
      .flatMap(song -> song.folders().stream())
      .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    final String labels = catalog.labels().stream()
      .map(label -> "%s%s; %d songs".formatted(
        label.name(),
        label.description() != null ? ": %s".formatted(label.description()) : "",
        labelSongs.getOrDefault(label.id(), 0L)
      )).collect(Collectors.joining("\n"));
    // Largest folders come first, cut at 200 to bound the prompt; the order among equal counts
    // follows map iteration and is not fixed. A folder with no displayable name shows its id
    // twice.
    final String folders = folderSongs.entrySet().stream()
      .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
      .limit(SmartListDraftConstants.MAX_FOLDERS)
      .map(folder -> "%s: %s; %d songs".formatted(
        folder.getKey(),
        folderNames.getOrDefault(folder.getKey(), folder.getKey()),
        folder.getValue()
      ))
      .collect(Collectors.joining("\n"));
    // A song counts as YouTube by its "youtube:" id prefix, the same test as
    // SmartListUtils.collection; every other song counts as local, so the two always add up to the
    // total.
    final long youtubeSongs = catalog.songs().stream().filter(song -> song.id().startsWith("youtube:")).count();
    // Empty sections print "(none)", so each heading always has a body.
    return """
      Labels in use:
      %s

      Folders:
      %s

      Collection: %d songs, %d from youtube and %d local, %d liked, %d rated.""".formatted(
      labels.isEmpty() ? "(none)" : labels,
      folders.isEmpty() ? "(none)" : folders,
      catalog.songs().size(),
      youtubeSongs,
      catalog.songs().size() - youtubeSongs,
      catalog.songs().stream().filter(CatalogSongEntryModel::liked).count(),
      catalog.songs().stream().filter(song -> song.rating() != null).count()
    );
  }

  /**
   * JSON schema request of a drafting: the catalog context on top of the owner's words, and the
   * current rules behind them when the list already exists.
   *
   * @param dto      owner's instruction plus the optional current rules
   * @param context  catalog summary produced by {@link #context(CatalogModel, Map)}
   * @param catalogLabels labels of the catalog, to write the names behind each label id
   *
   * @return argument with the finished prompt of the drafting
   */
  public static AiJsonRequestModel request(DraftSmartListDto dto, String context, List<CatalogLabelEntryModel> catalogLabels) {
    String text = "%s\n\nRequest:\n%s".formatted(context, dto.prompt());
    if (dto.rule() != null) {
      // An absent sort and limit are written as title ascending and 0, the defaults the prompt
      // itself describes, so the model always sees a complete current list.
      String current = JsonUtils.encode(Map.of(
        "rule", dto.rule(),
        "sort", Objects.requireNonNullElse(dto.sort(), new SmartListSortModel("title", "asc")),
        "limit", Objects.requireNonNullElse(dto.limit(), 0)
      ));
      // Label ids become names because the model is told to write label names. Every JSON string
      // equal to an id is replaced, wherever it sits in the encoded text.
      for (CatalogLabelEntryModel label : catalogLabels) {
        current = current.replace("\"%s\"".formatted(label.id()), "\"%s\"".formatted(label.name()));
      }
      // The current list goes after the request, and the prompt reads it as a change to that list.
      text = "%s\n\nCurrent list:\n%s".formatted(text, current);
    }
    return new AiJsonRequestModel(
      SmartListDraftConstants.INSTRUCTIONS,
      text,
      SmartListDraftConstants.SCHEMA_NAME,
      SmartListDraftConstants.SCHEMA
    );
  }

  /**
   * Turns the AI answer into a draft: maps it to the real label ids, drops the conditions the
   * rules cannot express instead of guessing them, and wraps the rest in include and exclude groups.
   *
   * @param prompt   owners instruction the draft answers
   * @param response raw AI response with the rules in its JSON text
   * @param catalogLabels labels of the catalog, to resolve names into ids
   *
   * @return normalized draft ready for the owner to review
   */
  public static SmartListDraftModel draft(String prompt, AiJsonResponseModel response, List<CatalogLabelEntryModel> catalogLabels) {
    final SmartListDraftAnswerDto answer = JsonUtils.decode(response.text(), SmartListDraftAnswerDto.class);
    // Lookup from label name to id; when two labels share a name, the later one in the catalog
    // wins.
    final Map<String, String> labels = new HashMap<>();
    catalogLabels.forEach(label -> labels.put(label.name(), label.id()));
    // Mutable copy, since conditions that cannot be built are appended below; null and blank
    // entries are dropped.
    final List<String> unsupported = new ArrayList<>(Objects.requireNonNullElse(answer.unsupported(), List.<String>of()).stream()
      .filter(text -> text != null && !text.isBlank())
      .toList());

    final List<Object> groups = new ArrayList<>();
    for (SmartListDraftGroupDto group : Objects.requireNonNullElse(answer.groups(), List.<SmartListDraftGroupDto>of())) {
      final List<Map<String, Object>> conditions = new ArrayList<>();
      for (SmartListDraftConditionDto condition : Objects.requireNonNullElse(group.conditions(), List.<SmartListDraftConditionDto>of())) {
        // A condition that cannot be built is never guessed: it is described in unsupported
        // instead.
        final Optional<Map<String, Object>> built = condition(condition, labels);
        if (built.isPresent()) {
          conditions.add(built.get());
        } else {
          unsupported.add(describe(condition, labels));
        }
      }
      // A group left with no buildable condition is dropped whole, so an exclude group emptied
      // this way removes nothing.
      if (conditions.isEmpty()) {
        continue;
      }
      // In an include group, a lone condition with both bounds becomes two groups of one bound
      // each: rating between [2, 4] turns into all of any [2, null] and any [null, 4], which still
      // keeps 2 to 4. An exclude group keeps the range whole, since negating each half would
      // exclude every song. With more conditions in the group, the range stays whole inside the any.
      if (!group.exclude() && conditions.size() == 1 && isRange(conditions.getFirst())) {
        split(conditions.getFirst()).forEach(half -> groups.add(group(group.exclude(), List.of(half))));
      } else {
        groups.add(group(group.exclude(), conditions));
      }
    }
    // With no group there is no rule to store; the Spanish message lists what the model wrote that
    // could not be expressed.
    if (groups.isEmpty()) {
      throw new AiException("la IA no pudo escribir ninguna regla para esta lista%s"
          .formatted(unsupported.isEmpty() ? "" : ": %s".formatted(String.join("; ", unsupported))));
    }
    // Each condition was checked alone; this checks the assembled shape as well.
    final JsonNode rule = JsonUtils.mapper().valueToTree(Map.of("all", groups));
    if (!SmartListUtils.supportedRule(rule)) {
      throw new AiException("la IA escribió una regla fuera del contrato");
    }
    // An unknown sort falls back to null, which the comparator reads as title ascending.
    final SmartListSortModel sort = SmartListUtils.supportedSort(answer.sort()) ? answer.sort() : null;
    // Only 1 to 10,000 is kept; the prompt's 0 for no limit and any out-of-range value become
    // null, meaning no limit.
    final Integer limit = answer.limit() != null && answer.limit() >= 1 && answer.limit() <= 10_000 ? answer.limit() : null;
    // The name is trimmed and cut to 100 characters; an empty or absent one becomes "Lista nueva".
    final String name = Optional.ofNullable(answer.name())
      .map(String::strip)
      .filter(text -> !text.isEmpty())
      .map(text -> text.length() > 100 ? text.substring(0, 100) : text)
      .orElse("Lista nueva");
    return new SmartListDraftModel(
      prompt,
      name,
      rule,
      sort,
      limit,
      Objects.requireNonNullElse(answer.explanation(), "").strip(),
      List.copyOf(unsupported),
      response.model(),
      response.inputTokens(),
      response.outputTokens()
    );
  }

  /**
   * Turns one condition of the answer into the rule node of {@link SmartListUtils}, or nothing when
   * the rules cannot express it.
   *
   * @param condition condition the AI wrote
   * @param labels    names of the labels, to resolve them into ids
   *
   * @return value of the node of the condition when it can be expressed
   */
  private static Optional<Map<String, Object>> condition(SmartListDraftConditionDto condition, Map<String, String> labels) {
    // Absent parts become empty strings, so an incomplete condition fails validation instead of
    // throwing.
    final String field = Objects.requireNonNullElse(condition.field(), "");
    final String operator = Objects.requireNonNullElse(condition.operator(), "");
    final String value = Objects.requireNonNullElse(condition.value(), "").strip();
    final Map<String, Object> node = new LinkedHashMap<>();
    node.put("field", field);
    node.put("operator", operator);
    // A missing condition carries no value key at all, the only shape SmartListUtils accepts for
    // that operator.
    if ("missing".equals(operator)) {
      return SmartListUtils.supportedRule(JsonUtils.mapper().valueToTree(node)) ? Optional.of(node) : Optional.empty();
    }
    final Object parsed = switch (field) {
      // The name passes through PlaylistUtils.labelName before the lookup; a name with no label
      // gives null, and the condition is reported as unsupported.
      case "label" -> labels.get(PlaylistUtils.labelName(value));
      // Only the words true or false, in any case, count; anything else makes the condition
      // unsupported.
      case "liked" -> ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) ? Boolean.parseBoolean(value) : null;
      case "rating", "duration", "added", "plays", "skips", "played" ->
        "between".equals(operator) ? range(condition) : number(value);
      // A published between is written in years and stored as epoch millis, while within stays a
      // number of days.
      case "published" -> "between".equals(operator) ? yearRange(condition) : number(value);
      // Text fields keep the stripped value; an empty one cannot be expressed.
      default -> value.isEmpty() ? null : value;
    };
    if (parsed == null) {
      return Optional.empty();
    }
    node.put("value", parsed);
    // This final check rejects combinations the switch let through, such as duration with operator
    // is.
    return SmartListUtils.supportedRule(JsonUtils.mapper().valueToTree(node)) ? Optional.of(node) : Optional.empty();
  }

  /** Min/max of a between condition as the list of two bounds of {@link SmartListUtils}, or null. */
  private static List<Long> range(SmartListDraftConditionDto condition) {
    final Long min = number(condition.min());
    final Long max = number(condition.max());
    // Arrays.asList is used because one bound may be null, which List.of rejects; with neither
    // bound there is no range.
    return min == null && max == null ? null : Arrays.asList(min, max);
  }

  /** Years of a between condition as epoch millis: {@code min} starts the first, {@code max} stops the last. */
  private static List<Long> yearRange(SmartListDraftConditionDto condition) {
    // A year outside 1900 to 2100 drops only that bound, not the whole condition.
    final Long min = year(condition.min());
    final Long max = year(condition.max());
    final ZoneId zone = ZoneId.systemDefault();
    // Years 2010 to 2012 give min as the start of the first day of 2010 and max as one millisecond
    // before the start of 2013, both in the system default zone, so both years count whole.
    return min == null && max == null ? null : Arrays.asList(
      min == null ? null : LocalDate.of(min.intValue(), 1, 1).atStartOfDay(zone).toInstant().toEpochMilli(),
      max == null ? null : LocalDate.of(max.intValue() + 1, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
    );
  }

  /** Year the AI wrote for a published bound, or nothing when it is not a number from 1900 to 2100. */
  private static Long year(String text) {
    final Long year = number(text);
    return year != null && year >= 1900 && year <= 2100 ? year : null;
  }

  /** Number the AI wrote inside a value, or nothing when it is not a number. */
  private static Long number(String text) {
    try {
      // Decimals are rounded to the nearest whole number: "3.6" gives 4, "2.5" gives 3.
      return text != null && !text.isBlank() ? Math.round(Double.parseDouble(text.strip())) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** True when a condition holds two bounds, both of them set. */
  private static boolean isRange(Map<String, Object> condition) {
    // Only between values are lists, so a condition with any other operator is never a range.
    return condition.get("value") instanceof List<?> bounds && bounds.get(0) != null && bounds.get(1) != null;
  }

  /** Splits a range into the two comparisons it stands for, one bound each. */
  private static List<Map<String, Object>> split(Map<String, Object> condition) {
    final List<?> bounds = (List<?>) condition.get("value");
    // Both halves copy field and operator; the lower one comes first.
    final Map<String, Object> lower = new LinkedHashMap<>(condition);
    final Map<String, Object> upper = new LinkedHashMap<>(condition);
    lower.put("value", Arrays.asList(bounds.get(0), null));
    upper.put("value", Arrays.asList(null, bounds.get(1)));
    return List.of(lower, upper);
  }

  /** Node of one group: at least one condition must hold, under a not when it excludes them. */
  private static Map<String, Object> group(boolean exclude, List<Map<String, Object>> conditions) {
    final Map<String, Object> any = Map.of("any", conditions);
    // The not wraps the any, so an exclude group passes only when none of its conditions match.
    return exclude ? Map.of("not", any) : any;
  }

  /** Words describing, in Spanish, the condition the rules cannot express. */
  private static String describe(SmartListDraftConditionDto condition, Map<String, String> labels) {
    // A label that is absent from the catalog gets its own message; a missing-label condition
    // names no label, so it falls to the general text.
    if ("label".equals(condition.field()) && !"missing".equals(condition.operator())
        && !labels.containsKey(PlaylistUtils.labelName(condition.value()))) {
      return "el label %s, que no existe".formatted(condition.value());
    }
    // The strip drops the trailing space when the value is empty.
    return "una condición que las reglas no admiten: %s %s %s"
      .formatted(condition.field(), condition.operator(), Objects.requireNonNullElse(condition.value(), ""))
      .strip();
  }
}
