/*
 * Watches the local network over multicast DNS for one fixed service type and keeps a live map of
 * the phones that announce it. The listener installed in the constructor drives all updates. An
 * added service only triggers a resolution request, a resolved one becomes a phone record in
 * found, and a removed one is dropped from the map. phones returns a sorted snapshot that can be
 * read while listener callbacks change the map, and close ends the discovery.
 */
package com.talnonex.infra.discovery;

import com.talnonex.domain.models.DiscoveredPhoneModel;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PhoneDiscovery implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PhoneDiscovery.class);
  private static final String SERVICE_TYPE = "_talnonex._tcp.local.";

  /**
   * Keyed by the service instance name, which both the resolved and removed events use, so a phone
   * that resolves again replaces its own entry. The map is concurrent because the mDNS callbacks
   * arrive on library threads while callers read phones.
   */
  private final Map<String, DiscoveredPhoneModel> phones = new ConcurrentHashMap<>();
  private final JmmDNS jmmdns;

  public PhoneDiscovery() {
    // JmmDNS listens on all network interfaces at once, so a phone is found whichever interface it
    // is reachable on.
    this.jmmdns = JmmDNS.Factory.getInstance();
    jmmdns.addServiceListener(SERVICE_TYPE, new ServiceListener() {
      @Override
      public void serviceAdded(ServiceEvent event) {
        // An added event carries no address or port yet, so resolution is requested here. The
        // answer arrives later through serviceResolved.
        jmmdns.requestServiceInfo(event.getType(), event.getName());
      }

      @Override
      public void serviceRemoved(ServiceEvent event) {
        // Logs only when an entry existed, so the removal of a service that never resolved with an
        // IPv4 address stays silent.
        if (phones.remove(event.getName()) != null) {
          LOGGER.info("El teléfono <{}> salió de la red", event.getName());
        }
      }

      @Override
      public void serviceResolved(ServiceEvent event) {
        found(event.getInfo());
      }
    });
    LOGGER.info("Buscando teléfonos anunciados como <{}>", SERVICE_TYPE);
  }

  public List<DiscoveredPhoneModel> phones() {
    // Case-insensitive order gives a stable listing, for example alpha, Beta, gamma, instead of
    // putting capitalised names first.
    return phones.values().stream()
        .sorted(Comparator.comparing(DiscoveredPhoneModel::name, String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  @Override
  public void close() {
    try {
      jmmdns.close();
    } catch (IOException e) {
      LOGGER.warn("No se pudo dejar de buscar teléfonos", e);
    }
  }

  private void found(ServiceInfo info) {
    Inet4Address[] addresses = info.getInet4Addresses();
    // A service resolved only over IPv6, or with no address, is ignored and never appears in
    // phones.
    if (addresses.length == 0) {
      return;
    }
    // Only the first IPv4 address is kept. The id, version and model text properties may be null
    // when the phone does not publish them, and the timestamp marks when this resolution was seen.
    DiscoveredPhoneModel phone = new DiscoveredPhoneModel(
        info.getName(),
        info.getPropertyString("id"),
        addresses[0].getHostAddress(),
        info.getPort(),
        info.getPropertyString("version"),
        info.getPropertyString("model"),
        System.currentTimeMillis()
    );
    // put always overwrites, so the last-seen time refreshes. The log fires only for a new phone
    // or a changed host or port, which keeps repeated resolutions of an unchanged phone out of the
    // log.
    DiscoveredPhoneModel previous = phones.put(phone.name(), phone);
    if (previous == null || !Objects.equals(previous.host(), phone.host()) || previous.port() != phone.port()) {
      LOGGER.info("Teléfono <{}> encontrado en <{}:{}>", phone.name(), phone.host(), phone.port());
    }
  }
}
