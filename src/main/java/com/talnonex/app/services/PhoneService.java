/*
 * Keeps the stored list of paired phones and reconciles it with the phones that network discovery
 * currently sees. Most lookups read the repository afresh through find or readPhones, and
 * discovered phones are tied to stored pairings by matches. When a paired phone shows up at a new
 * host or port, remember writes that address back before connection or list use it. pair, forget
 * and remember are synchronized on the instance, so their read-modify-write of the whole stored
 * list does not interleave. unavailable turns connection and API failures into readable reasons
 * instead of throwing.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.PhoneRepository;
import com.talnonex.app.services.external.PhoneApiService;
import com.talnonex.domain.dtos.PairPhoneDto;
import com.talnonex.domain.models.DiscoveredPhoneModel;
import com.talnonex.domain.models.PairedPhoneModel;
import com.talnonex.domain.models.PhoneConnectionModel;
import com.talnonex.domain.models.PhoneModel;
import com.talnonex.infra.discovery.PhoneDiscovery;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.NetworkException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.infra.exceptions.PhoneApiException;
import com.talnonex.infra.exceptions.PhoneUnavailableException;
import com.talnonex.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneService {

	/** Código de error del teléfono cuando ya no acepta el token de este equipo. */
	private static final int TOKEN_REJECTED = 2000;

	private static final Logger LOGGER = LoggerFactory.getLogger(PhoneService.class);

	private final PhoneRepository repository;

	private final PhoneApiService phoneApiService;

	private final PhoneDiscovery phoneDiscovery;

	public PhoneService(final PhoneRepository repository, final PhoneApiService phoneApiService, final PhoneDiscovery phoneDiscovery) {
		this.repository = repository;
		this.phoneApiService = phoneApiService;
		this.phoneDiscovery = phoneDiscovery;
	}

	/**
	 * Returns the stored pairings as they are, without consulting discovery.
	 */
	public List<PairedPhoneModel> paired() {
		return repository.readPhones();
	}

	/** Nombre del teléfono emparejado, vacío si ya no está emparejado. */
	public Optional<String> name(final String id) {
		return find(id).map(PairedPhoneModel::name);
	}

	/** Conexión con el teléfono emparejado, con la dirección con la que se ve ahora en la red si se ve. */
	public PhoneConnectionModel connection(final String id) {
		// An id with no stored pairing throws instead of returning empty, with a hint to pair
		// again.
		final var paired = find(id).orElseThrow(() -> new PhoneUnavailableException(
				"el teléfono <%s> ya no está emparejado: emparéjalo de nuevo en Ajustes, Teléfonos".formatted(id)));
		// The first discovered phone that matches wins, and its address replaces the stored one.
		// If the phone is not seen, the last stored host and port are used, so a later call may
		// still fail with a network error.
		final var phone = phoneDiscovery.phones().stream().filter(found -> matches(paired, found)).findFirst()
				.map(found -> remember(paired, found)).orElse(paired);
		// The token always comes from the stored pairing, because remember copies it unchanged.
		return new PhoneConnectionModel(phone.name(), phone.host(), phone.port(), phone.token());
	}

	/** Motivo por el que no se puede usar el teléfono emparejado, vacío si está disponible. */
	public Optional<String> unavailable(final String id) {
		// Each of the three caught exception types becomes a reason string rather than
		// propagating.
		try {
			final var phone = connection(id);
			final var status = phoneApiService.status(phone);
			return status.filesAccess()
					? Optional.empty()
					: Optional.of("el teléfono <%s> no deja a TalnoNex gestionar todos los archivos: concede All files access en los Settings de TalnoNex en él".formatted(phone.name()));
		} catch (final NetworkException e) {
			// name re-reads the repository and falls back to the raw id if the pairing is gone.
			return Optional.of("el teléfono <%s> no se encuentra en la red: abre TalnoNex o reproduce música en él".formatted(name(id).orElse(id)));
		} catch (final PhoneApiException e) {
			// Only the token-rejected code gets the re-pair hint; any other phone code passes its
			// own message through.
			if (e.phoneCode() == TOKEN_REJECTED) {
				return Optional.of("el teléfono <%s> ya no acepta este equipo: emparéjalo de nuevo en Ajustes, Teléfonos".formatted(name(id).orElse(id)));
			}
			return Optional.of(e.getMessage());
		} catch (final BusinessException e) {
			return Optional.of(e.getMessage());
		}
	}

	/** Teléfonos vistos en la red y emparejados, con su estado. */
	public List<PhoneModel> list() {
		final var paired = repository.readPhones();
		// Holds the ids of paired phones already emitted during the discovery pass, so the second
		// loop adds only paired phones that were not seen.
		final var listed = new HashSet<String>();
		final List<PhoneModel> phones = new ArrayList<>();

		for (final var found : phoneDiscovery.phones()) {
			final var pairing = paired.stream().filter(candidate -> matches(candidate, found)).findFirst();
			if (pairing.isEmpty()) {
				phones.add(new PhoneModel(found.id(), found.name(), found.model(),
						found.version(), null, found.host(), found.port(), true, false, null, found.seenAt(), null, null, null));
				continue;
			}
			listed.add(pairing.get().id());
			// remember may persist a new address first, then status makes one API call for each
			// matched phone.
			phones.add(status(remember(pairing.get(), found), found));
		}

		// Example: paired A and B, discovery sees A and an unknown C, so the output is A with
		// status, C unpaired, then B offline with its reason.
		for (final var phone : paired) {
			if (listed.contains(phone.id())) {
				continue;
			}
			phones.add(new PhoneModel(phone.id(), phone.name(), phone.model(),
					null, null, phone.host(), phone.port(), false, true, phone.pairedAt(), null, null, null,
					"no se encuentra en la red: abre TalnoNex o reproduce música en él"));
		}

		return phones;
	}

	/** Empareja el teléfono de la red con ese nombre usando el código recibido. */
	public synchronized void pair(final String name, final PairPhoneDto dto) {
		// Exact name match; if two discovered phones share a name, the first one is used.
		final var found = phoneDiscovery.phones().stream().filter(candidate -> candidate.name().equals(name)).findFirst()
				.orElseThrow(() -> new PhoneUnavailableException("el teléfono <%s> no se encuentra en la red".formatted(name)));

		final var result = phoneApiService.pair(found.host(), found.port(), dto.code(), AppUtils.computerName());
		// pairedAt is the current time. The name and id come from the phone's pair reply, while
		// the model comes from discovery.
		final var phone = new PairedPhoneModel(result.id(), result.device(), found.model(), result.token(),
				found.host(), found.port(), System.currentTimeMillis());

		// Dropping any entry with the same id before appending means re-pairing replaces the entry
		// instead of duplicating it, and moves it to the end of the list.
		final List<PairedPhoneModel> phones = new ArrayList<>(repository.readPhones().stream()
				.filter(candidate -> !candidate.id().equals(phone.id())).toList());
		phones.add(phone);
		repository.savePhones(phones);

		LOGGER.info("Teléfono <{}> emparejado en <{}:{}>", phone.name(), phone.host(), phone.port());
	}

	/** Olvida el emparejamiento de un teléfono. */
	public synchronized void forget(final String id) {
		// An unknown id throws NotFoundException and nothing is saved.
		final var phone = find(id).orElseThrow(NotFoundException::new);
		repository.savePhones(repository.readPhones().stream().filter(candidate -> !candidate.id().equals(id)).toList());
		LOGGER.info("Teléfono <{}> olvidado, conserva su token hasta que se empareje de nuevo u olvide este equipo", phone.name());
	}

	private PhoneModel status(final PairedPhoneModel phone, final DiscoveredPhoneModel found) {
		try {
			final var status = phoneApiService.status(new PhoneConnectionModel(phone.name(), found.host(), found.port(), phone.token()));
			// On success, model, version, Android, space and files access come from the phone's
			// status reply, with no reason set.
			return new PhoneModel(phone.id(), phone.name(), status.model(), status.version(), status.android(),
					found.host(), found.port(), true, true, phone.pairedAt(), found.seenAt(),
					status.usableSpace(), status.filesAccess(), null);
		} catch (final BusinessException e) {
			// On failure, it falls back to the stored model and the discovered version, and uses
			// the exception message as the reason.
			return new PhoneModel(phone.id(), phone.name(), phone.model(),
					found.version(), null, found.host(), found.port(), true, true, phone.pairedAt(), found.seenAt(),
					null, null, e.getMessage());
		}
	}

	/** Guarda la nueva dirección con la que se encontró el teléfono en la red. */
	private synchronized PairedPhoneModel remember(final PairedPhoneModel phone, final DiscoveredPhoneModel found) {
		// Objects.equals tolerates a null stored host. An unchanged address skips the write.
		if (Objects.equals(phone.host(), found.host()) && phone.port() == found.port()) {
			return phone;
		}

		final var moved = new PairedPhoneModel(phone.id(), phone.name(), phone.model(), phone.token(),
				found.host(), found.port(), phone.pairedAt());
		// The list is re-read here instead of using the caller's copy, and map only replaces an
		// existing id, so a pairing forgotten in the meantime is not added back.
		repository.savePhones(repository.readPhones().stream().map(candidate -> candidate.id().equals(phone.id()) ? moved : candidate).toList());
		return moved;
	}

	/** Coincide por el id que anuncia el teléfono, o por nombre si no anuncia ninguno. */
	private boolean matches(final PairedPhoneModel phone, final DiscoveredPhoneModel found) {
		// Example: a phone announcing id x matches only the pairing with id x, even if the names
		// differ. A phone announcing no id matches by exact name.
		return found.id() != null ? found.id().equals(phone.id()) : found.name().equals(phone.name());
	}

	private Optional<PairedPhoneModel> find(final String id) {
		return repository.readPhones().stream().filter(phone -> phone.id().equals(id)).findFirst();
	}

}
