/*
 * Keeps a local replica of cloud-synced records for each collection and exchanges it with a remote
 * API through an outbound queue and a paged pull. Local edits go through enqueue, which writes
 * both the queue and the replica, and then requestSync debounces a background pass. run allows one
 * exchange at a time, and exchange pushes queued records in batches before pulling pages from a
 * stored cursor. Secrets form a special collection: values from settings and the YouTube session
 * are encrypted with a key derived from a passphrase, tracked by SHA-256 hashes to detect changes,
 * and written back locally when pulled. The lock object serializes queue, replica and key changes
 * between public calls and the background pass.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.CloudRepository;
import com.talnonex.app.repositories.SettingsRepository;
import com.talnonex.app.repositories.YouTubeRepository;
import com.talnonex.app.services.external.CloudApiService;
import com.talnonex.domain.dtos.CloudLinkedDeviceDto;
import com.talnonex.domain.dtos.CloudPulledRecordDto;
import com.talnonex.domain.dtos.CloudPulledRecordsDto;
import com.talnonex.domain.dtos.CloudPushRecordDto;
import com.talnonex.domain.dtos.LinkCloudDeviceDto;
import com.talnonex.domain.dtos.SetCloudPassphraseDto;
import com.talnonex.domain.enums.CloudCollectionEnum;
import com.talnonex.domain.enums.CloudSecretEnum;
import com.talnonex.domain.models.CloudCipherModel;
import com.talnonex.domain.models.CloudDeviceModel;
import com.talnonex.domain.models.CloudKdfModel;
import com.talnonex.domain.models.CloudRecordModel;
import com.talnonex.domain.models.CloudStatusModel;
import com.talnonex.domain.models.YouTubeMusicSessionModel;
import com.talnonex.infra.async.AsyncExecutor;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.CloudAccessDeniedException;
import com.talnonex.infra.exceptions.CloudException;
import com.talnonex.infra.exceptions.CloudPassphraseException;
import com.talnonex.infra.exceptions.CloudUnavailableException;
import com.talnonex.utils.AppUtils;
import com.talnonex.utils.CloudCryptoUtils;
import com.talnonex.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

public class CloudService {

  private static final Logger LOGGER = LoggerFactory.getLogger(CloudService.class);
  /**
   * Id of the SECRETS record that holds the key-derivation parameters; status counts and
   * retired-secret cleanup skip it, and it is also the id passed when encrypting the check value.
   */
  private static final String KDF_ID = "kdf";
  /**
   * Known plaintext encrypted into the kdf record, so a derived key can be verified by decrypting
   * it.
   */
  private static final String KDF_CHECK = "talnonex";
  /**
   * Debounce window of requestSync: several saves within five seconds collapse into a single pass.
   */
  private static final int SYNC_DELAY_SECONDS = 5;
  private static final int SYNC_PERIOD_MINUTES = 5;
  /**
   * Batch size used by push; for example, 1200 queued records are sent as 500, 500 and 200.
   */
  private static final int MAX_RECORDS_PER_PUSH = 500;
  /**
   * Limit on the UTF-8 byte length of one record's data, checked in enqueue, so a multi-byte
   * character counts more than once.
   */
  private static final int MAX_DATA_BYTES = 65536;

  private final CloudRepository repository;
  private final SettingsRepository settingsRepository;
  private final YouTubeRepository youtubeRepository;
  private final CloudApiService cloudApiService;
  private final AsyncExecutor asyncExecutor;
  private final ScheduledExecutorService scheduler;

  /**
   * Guards the queue, the replica, the secret key and pendingSync across callers and the
   * background pass.
   */
  private final Object lock = new Object();
  /**
   * True while a pass is inside exchange; requestedAgain records calls that arrive during that
   * time.
   */
  private final AtomicBoolean running = new AtomicBoolean();
  private final AtomicBoolean requestedAgain = new AtomicBoolean();
  /**
   * Copy-on-write, so listeners can be registered while store is iterating over them.
   */
  private final List<Runnable> catalogListeners = new CopyOnWriteArrayList<>();

  private ScheduledFuture<?> pendingSync;

  /**
   * Set when the cloud denies the device token; exchange stays idle until link or synchronize
   * clears it.
   */
  private volatile boolean tokenRejected;
  private volatile Long lastSyncAt;
  private volatile String lastFailure;

  public CloudService(CloudRepository repository,
      SettingsRepository settingsRepository,
      YouTubeRepository youtubeRepository,
      CloudApiService cloudApiService,
      AsyncExecutor asyncExecutor,
      ScheduledExecutorService scheduler) {
    this.repository = repository;
    this.settingsRepository = settingsRepository;
    this.youtubeRepository = youtubeRepository;
    this.cloudApiService = cloudApiService;
    this.asyncExecutor = asyncExecutor;
    this.scheduler = scheduler;
  }

  public void onCatalogChange(Runnable listener) {
    this.catalogListeners.add(listener);
  }

  /**
   * The first pass starts immediately, and each later one starts five minutes after the previous
   * task returns; the task only hands work to asyncExecutor, so the delay is measured from that
   * handoff.
   */
  public void watch() {
    this.scheduler.scheduleWithFixedDelay(this::synchronizeInBackground, 0,
        CloudService.SYNC_PERIOD_MINUTES, TimeUnit.MINUTES);
  }

  /**
   * Counts live records per collection, leaving out tombstones and the kdf record; the
   * LinkedHashMap keeps the enum order.
   */
  public CloudStatusModel status() {
    var device = this.repository.readDevice();
    var records = new LinkedHashMap<String, Integer>();
    for (var collection : CloudCollectionEnum.values()) {
      records.put(collection.id(), (int) this.repository.readReplica(collection).stream()
          .filter(record -> !record.deleted())
          .filter(record -> !CloudService.KDF_ID.equals(record.id()))
          .count()
      );
    }
    return new CloudStatusModel(this.cloudApiService.url(),
        device.isPresent(),
        device.map(CloudDeviceModel::name).orElse(null),
        device.map(CloudDeviceModel::linkedAt).orElse(null),
        this.tokenRejected,
        this.running.get(),
        this.lastSyncAt,
        this.lastFailure,
        this.repository.readQueue().size(),
        this.readKdf().isPresent(),
        this.repository.readSecretKey().isPresent(),
        records
    );
  }

  /**
   * Registers this computer with the owner token and saves the returned device token before
   * revoking any previous device. A revoke failure is only logged, so linking still succeeds. The
   * sync starts outside the lock.
   */
  public void link(LinkCloudDeviceDto dto) {
    synchronized (this.lock) {
      var previous = this.repository.readDevice();
      var linked = this.cloudApiService.link(dto.ownerToken(), AppUtils.computerName());
      this.repository.saveDevice(
          new CloudDeviceModel(linked.device().id(), linked.device().name(), linked.token(),
              System.currentTimeMillis()
          )
      );
      this.tokenRejected = false;
      this.lastFailure = null;
      CloudService.LOGGER.info("Vinculado a la nube como el dispositivo <{}>",
          linked.device().name()
      );
      previous.ifPresent(device -> this.revoke(dto.ownerToken(), device));
    }
    this.synchronizeInBackground();
  }

  /**
   * Pulls first so that a kdf record created on another device is seen. If a kdf record is
   * present, the derived key is saved only after decrypting the check value returns; the decrypted
   * result is discarded, so only whether it throws matters.
   */
  public void setPassphrase(SetCloudPassphraseDto dto) {
    synchronized (this.lock) {
      // With no linked device there is nothing to pull from, so the call fails with
      // CloudUnavailableException.
      var device = this.repository.readDevice().orElseThrow(CloudUnavailableException::new);
      this.pull(device);
      var kdf = this.readKdf();
      if (kdf.isPresent()) {
        var key = CloudCryptoUtils.deriveKey(dto.passphrase(), kdf.get().salt(),
            kdf.get().iterations()
        );
        CloudCryptoUtils.decrypt(key, CloudService.KDF_ID, kdf.get().check());
        this.repository.saveSecretKey(key);
        CloudService.LOGGER.info("Los secretos de la nube están abiertos");
      } else {
        this.createKdf(dto.passphrase());
        CloudService.LOGGER.info("La passphrase de los secretos de la nube está creada");
      }
      // Writes the secrets already in the replica into local settings using the key that was just
      // obtained.
      this.applySecrets();
    }
    this.synchronizeInBackground();
  }

  /**
   * Tombstones are hidden; for SECRETS the kdf record is still returned.
   */
  public List<CloudRecordModel> read(CloudCollectionEnum collection) {
    return this.repository.readReplica(collection).stream()
        .filter(record -> !record.deleted())
        .toList();
  }

  /**
   * A null value marks that id as deleted. An oversized record throws before the queue or the
   * replica is written, so the whole map is rejected.
   */
  public void save(CloudCollectionEnum collection, Map<String, String> records) {
    synchronized (this.lock) {
      this.enqueue(collection, records);
    }
    this.requestSync();
  }

  public void delete(CloudCollectionEnum collection, String id) {
    var records = new HashMap<String, String>();
    records.put(id, null);
    this.save(collection, records);
  }

  /**
   * Does nothing when no device is linked. cancel(false) does not interrupt a pass that is already
   * running; it only drops the pending timer, which is then restarted five seconds from now.
   */
  public void requestSync() {
    if (this.repository.readDevice().isEmpty()) {
      return;
    }
    synchronized (this.lock) {
      if (this.pendingSync != null) {
        this.pendingSync.cancel(false);
      }
      this.pendingSync = this.scheduler.schedule(this::synchronizeInBackground,
          CloudService.SYNC_DELAY_SECONDS, TimeUnit.SECONDS);
    }
  }

  /**
   * Manual trigger; it clears tokenRejected so that one more attempt is made even after a denial.
   */
  public void synchronize() {
    if (this.repository.readDevice().isEmpty()) {
      throw new CloudUnavailableException();
    }
    this.tokenRejected = false;
    this.synchronizeInBackground();
  }

  /**
   * Submission errors are logged rather than thrown, so the fixed-delay task in watch is not
   * suppressed by an exception.
   */
  private void synchronizeInBackground() {
    try {
      this.asyncExecutor.run(this::run);
    } catch (RuntimeException e) {
      CloudService.LOGGER.warn("No se pudo iniciar la sincronización con la nube", e);
    }
  }

  private void run() {
    // Only one exchange at a time; a request arriving meanwhile triggers one more pass
    if (!this.running.compareAndSet(false, true)) {
      this.requestedAgain.set(true);
      // The pass may have ended and read the flag just before it was set: then this call runs it
      if (!this.running.get() && this.requestedAgain.getAndSet(false)) {
        this.run();
      }
      return;
    }
    try {
      this.exchange();
    } finally {
      this.running.set(false);
    }
    // Changes requested during the exchange get one more pass instead of waiting for the next
    // timer.
    if (this.requestedAgain.getAndSet(false)) {
      this.run();
    }
  }

  /**
   * Failures are recorded in lastFailure and never thrown. The queue keeps whatever push did not
   * send.
   */
  private void exchange() {
    var device = this.repository.readDevice();
    if (device.isEmpty() || this.tokenRejected) {
      return;
    }
    var start = System.currentTimeMillis();
    try {
      synchronized (this.lock) {
        // Collecting secrets first puts changed secrets in this same push. Pushing before pulling
        // empties the queue, so pulled records are not skipped by the pending-change filter in
        // pull.
        this.collectSecrets();
        this.push(device.get());
        this.pull(device.get());
      }
      this.lastSyncAt = System.currentTimeMillis();
      this.lastFailure = null;
    } catch (CloudAccessDeniedException e) {
      this.tokenRejected = true;
      this.lastFailure = e.getMessage();
      CloudService.LOGGER.error("La nube rechazó el token de este equipo, vincúlalo de nuevo", e);
    } catch (BusinessException e) {
      this.lastFailure = e.getMessage();
      CloudService.LOGGER.warn(
          "No se pudo sincronizar con la nube, los cambios siguen en cola {}",
          AppUtils.elapsedTime(start), e);
    } catch (RuntimeException e) {
      this.lastFailure = e.getMessage();
      CloudService.LOGGER.error("La sincronización con la nube falló {}", AppUtils.elapsedTime(start),
          e);
    }
  }

  /**
   * Compares the SHA-256 of each current local secret with the stored hash. A changed value is
   * queued encrypted, and a value that became null is queued as a tombstone. Example: an edited
   * API key hashes differently, so its ciphertext is queued and the new hash saved. Without a key
   * only retired secrets are removed.
   */
  private void collectSecrets() {
    this.removeRetiredSecrets();
    var key = this.repository.readSecretKey();
    if (key.isEmpty()) {
      return;
    }
    var hashes = this.repository.readSecretHashes();
    var changed = false;
    for (var secret : CloudSecretEnum.values()) {
      var value = this.readSecret(secret);
      var hash = value == null ? null : CloudCryptoUtils.sha256(value);
      // Both values null, or an unchanged hash, means there is nothing to send.
      if (Objects.equals(hash, hashes.get(secret.id()))) {
        continue;
      }
      if (value == null) {
        hashes.remove(secret.id());
        this.enqueueSecret(secret.id(), null);
      } else {
        hashes.put(secret.id(), hash);
        this.enqueueSecret(secret.id(),
            JsonUtils.encode(CloudCryptoUtils.encrypt(key.get(), secret.id(), value)));
      }
      changed = true;
    }
    if (changed) {
      this.repository.saveSecretHashes(hashes);
    }
  }

  /**
   * Queues a tombstone for each live SECRETS record whose id is neither the kdf id nor a known
   * CloudSecretEnum.
   */
  private void removeRetiredSecrets() {
    for (var record : this.repository.readReplica(CloudCollectionEnum.SECRETS)) {
      if (record.deleted()) {
        continue;
      }
      if (!CloudService.KDF_ID.equals(record.id()) && CloudSecretEnum.find(record.id())
          .isEmpty()) {
        this.enqueueSecret(record.id(), null);
        CloudService.LOGGER.info("El secreto <{}> ya no se guarda, borrándolo de la nube",
            record.id());
      }
    }
  }

  /**
   * Stamps the records with the current time and this device's id (null if not linked). Any queued
   * entry with the same collection and id is replaced, so only the latest change per record is
   * pushed. store then updates the replica at once.
   */
  private void enqueue(CloudCollectionEnum collection, Map<String, String> changes) {
    var now = System.currentTimeMillis();
    var deviceId = this.repository.readDevice().map(CloudDeviceModel::id).orElse(null);
    var records = new ArrayList<CloudRecordModel>();
    changes.forEach((id, data) -> {
      if (data != null && data.getBytes(StandardCharsets.UTF_8).length > CloudService.MAX_DATA_BYTES) {
        throw new CloudException("el registro <%s> supera los %d bytes".formatted(id,
            CloudService.MAX_DATA_BYTES));
      }
      records.add(new CloudRecordModel(collection.id(), id, data, data == null, now, deviceId));
    });
    var queue = new ArrayList<>(this.repository.readQueue().stream()
        .filter(queued -> !queued.collection().equals(collection.id())
            || !changes.containsKey(queued.id()))
        .toList());
    queue.addAll(records);
    this.repository.saveQueue(queue);
    this.store(collection, records);
  }

  private void enqueueSecret(String id, String data) {
    var changes = new HashMap<String, String>();
    changes.put(id, data);
    this.enqueue(CloudCollectionEnum.SECRETS, changes);
  }

  private boolean sameRecord(CloudRecordModel first, CloudRecordModel second) {
    return first.collection().equals(second.collection()) && first.id().equals(second.id());
  }

  /**
   * The queue is saved after each accepted batch, so an exception from the API leaves only unsent
   * records queued and propagates to exchange.
   */
  private void push(CloudDeviceModel device) {
    var queue = new ArrayList<>(this.repository.readQueue());
    while (!queue.isEmpty()) {
      var batch = List.copyOf(queue.subList(0, Math.min(queue.size(),
          CloudService.MAX_RECORDS_PER_PUSH)));
      this.cloudApiService.push(device.token(), batch.stream().map(this::toPush).toList());
      queue.subList(0, batch.size()).clear();
      this.repository.saveQueue(queue);
    }
  }

  /**
   * Stored data strings are parsed back into JSON trees. Invalid JSON raises CloudException, which
   * stops push with that batch still queued.
   */
  private CloudPushRecordDto toPush(CloudRecordModel record) {
    try {
      return new CloudPushRecordDto(record.collection(), record.id(),
          record.data() == null ? null : JsonUtils.mapper().readTree(record.data()),
          record.deleted(), record.modifiedAt());
    } catch (JacksonException e) {
      throw new CloudException("el registro <%s> no es un JSON válido".formatted(record.id()));
    }
  }

  /**
   * Pages are read from the saved cursor. The cursor is saved after each page, so a failed pass
   * resumes where it stopped. A null page cursor keeps the previous one.
   */
  private void pull(CloudDeviceModel device) {
    var cursor = this.repository.readCursor().orElse(null);
    var hasMore = true;
    while (hasMore) {
      var page = this.cloudApiService.pull(device.token(), cursor);
      var queue = this.repository.readQueue();
      // Records with pending local changes keep the local version
      var records = page.records().stream()
          .map(this::toRecord)
          .filter(record -> queue.stream().noneMatch(queued -> this.sameRecord(queued, record)))
          .toList();
      for (var collection : CloudCollectionEnum.values()) {
        var incoming = records.stream()
            .filter(record -> record.collection().equals(collection.id()))
            .toList();
        if (!incoming.isEmpty()) {
          this.store(collection, incoming);
        }
      }
      // Secrets are applied only when a page actually carried SECRETS records.
      if (records.stream()
          .anyMatch(record -> record.collection().equals(CloudCollectionEnum.SECRETS.id()))) {
        this.applySecrets();
      }
      if (page.cursor() != null) {
        cursor = page.cursor();
        this.repository.saveCursor(cursor);
      }
      hasMore = page.hasMore();
    }
  }

  /**
   * Both a missing data node and a JSON null become null data; otherwise the tree is stored as an
   * encoded JSON string.
   */
  private CloudRecordModel toRecord(CloudPulledRecordDto record) {
    return new CloudRecordModel(record.collection(), record.id(),
        record.data() == null || record.data().isNull() ? null : JsonUtils.encode(record.data()),
        record.deleted(), record.modifiedAt(), record.deviceId());
  }

  /**
   * Merges by id: existing ids keep their position, and new ids are appended. Listeners are told
   * about every non-secret change, whether it came from a local edit or a pull.
   */
  private void store(CloudCollectionEnum collection, List<CloudRecordModel> records) {
    var replica = new LinkedHashMap<String, CloudRecordModel>();
    this.repository.readReplica(collection).forEach(record -> replica.put(record.id(), record));
    records.forEach(record -> replica.put(record.id(), record));
    this.repository.saveReplica(collection, List.copyOf(replica.values()));
    if (collection != CloudCollectionEnum.SECRETS) {
      this.catalogListeners.forEach(Runnable::run);
    }
  }

  /**
   * Decodes the first live kdf record, if there is one.
   */
  private Optional<CloudKdfModel> readKdf() {
    return this.repository.readReplica(CloudCollectionEnum.SECRETS).stream()
        .filter(record -> CloudService.KDF_ID.equals(record.id()) && !record.deleted())
        .findFirst()
        .map(record -> JsonUtils.decode(record.data(), CloudKdfModel.class));
  }

  /**
   * The iteration count and salt are stored in the queued kdf record, so other devices derive the
   * same key from the same passphrase.
   */
  private void createKdf(String passphrase) {
    var salt = CloudCryptoUtils.randomBase64(16);
    var key = CloudCryptoUtils.deriveKey(passphrase, salt, 600000);
    var check = CloudCryptoUtils.encrypt(key, CloudService.KDF_ID, CloudService.KDF_CHECK);
    this.enqueueSecret(CloudService.KDF_ID,
        JsonUtils.encode(new CloudKdfModel(600000, salt, check)));
    this.repository.saveSecretKey(key);
  }

  /**
   * Verifies the key against the kdf check, then decrypts every known secret record into local
   * storage. If the key does not open them, it is removed and the exception rethrown. Hashes are
   * saved in finally, so the values already applied match their hashes and collectSecrets does not
   * send them back.
   */
  private void applySecrets() {
    var key = this.repository.readSecretKey();
    if (key.isEmpty()) {
      return;
    }
    var hashes = this.repository.readSecretHashes();
    try {
      this.readKdf()
          .ifPresent(kdf -> CloudCryptoUtils.decrypt(key.get(), CloudService.KDF_ID, kdf.check()));
      for (var record : this.repository.readReplica(CloudCollectionEnum.SECRETS)) {
        CloudSecretEnum.find(record.id())
            .ifPresent(secret -> this.applySecret(key.get(), secret, record, hashes));
      }
    } catch (CloudPassphraseException e) {
      this.repository.removeSecretKey();
      CloudService.LOGGER.warn(
          "La passphrase de este equipo ya no abre los secretos de la nube, escríbela de nuevo",
          e);
      throw e;
    } finally {
      this.repository.saveSecretHashes(hashes);
    }
  }

  /**
   * A tombstone clears the local value and its hash. Otherwise the stored hash is set to the
   * pulled value's hash, which marks it as unchanged.
   */
  private void applySecret(String key, CloudSecretEnum secret, CloudRecordModel record,
      Map<String, String> hashes) {
    if (record.deleted()) {
      this.writeSecret(secret, null);
      hashes.remove(secret.id());
      return;
    }
    var value = CloudCryptoUtils.decrypt(key, secret.id(),
        JsonUtils.decode(record.data(), CloudCipherModel.class));
    this.writeSecret(secret, value);
    hashes.put(secret.id(), CloudCryptoUtils.sha256(value));
  }

  /**
   * The YouTube session is encoded as JSON so that it can be hashed and encrypted as a string like
   * the API keys.
   */
  private String readSecret(CloudSecretEnum secret) {
    return switch (secret) {
      case ANTHROPIC_API_KEY -> this.settingsRepository.getAnthropicApiKey();
      case OPENAI_API_KEY -> this.settingsRepository.getOpenAiApiKey();
      case YOUTUBE_MUSIC_SESSION -> this.youtubeRepository.readMusicSession()
          .map(JsonUtils::encode)
          .orElse(null);
    };
  }

  /**
   * A null value clears the secret locally; for the YouTube session this removes the stored
   * session.
   */
  private void writeSecret(CloudSecretEnum secret, String value) {
    switch (secret) {
      case ANTHROPIC_API_KEY -> this.settingsRepository.saveAnthropicApiKey(value);
      case OPENAI_API_KEY -> this.settingsRepository.saveOpenAiApiKey(value);
      case YOUTUBE_MUSIC_SESSION -> {
        if (value == null) {
          this.youtubeRepository.removeMusicSession();
        } else {
          this.youtubeRepository.saveMusicSession(
              JsonUtils.decode(value, YouTubeMusicSessionModel.class));
        }
      }
    }
  }

  private void revoke(String ownerToken, CloudDeviceModel device) {
    try {
      this.cloudApiService.revoke(ownerToken, device.id());
    } catch (BusinessException e) {
      CloudService.LOGGER.warn(
          "No se pudo revocar el dispositivo anterior <{}> de este equipo",
          device.id(), e);
    }
  }

}
