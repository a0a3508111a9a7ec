/*
 * Parses wg-quick text and builds a new Config from the checked parts only. The interface must
 * have at least one address and one DNS server; the rebuilt interface copies key pair, addresses,
 * DNS servers, search domains and MTU, so any other interface setting in the text is dropped. The
 * single peer is carried over as parsed.
 */
package de.eldanex.auroratv;

import com.wireguard.config.Config;
import com.wireguard.config.Interface;

/** Accepts only one peer with endpoint and default route, limited to the given application. */
final class WireGuardProfile {
    static final int MAX_BYTES = 8192;
    static final String ERROR = "Ungültige WireGuard-Konfiguration. Erwartet werden PrivateKey, Address, DNS und genau ein Peer mit PublicKey, Endpoint und Standardroute (AllowedIPs). Maximal 8 KB; keine Skript-Hooks.";

    static Config parse(String text, String applicationId) throws Exception {
        // The size is measured in UTF-8 bytes before parsing; null is rejected too.
        if (text == null || text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IllegalArgumentException();
        var config = Config.parse(new java.io.ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        if (config.getPeers().size() != 1) throw new IllegalArgumentException();
        var iface = config.getInterface();
        if (iface.getAddresses().isEmpty() || iface.getDnsServers().isEmpty())
            throw new IllegalArgumentException();
        var peer = config.getPeers().get(0);
        if (!peer.getEndpoint().isPresent() || peer.getAllowedIps().stream().noneMatch(n -> n.getMask() == 0))
            throw new IllegalArgumentException();
        var secured = new Interface.Builder()
                .setKeyPair(iface.getKeyPair()).addAddresses(iface.getAddresses())
                .addDnsServers(iface.getDnsServers()).addDnsSearchDomains(iface.getDnsSearchDomains())
                .includeApplication(applicationId);
        // MTU is copied only when the text set one; otherwise the backend default applies.
        if (iface.getMtu().isPresent()) secured.setMtu(iface.getMtu().get());
        return new Config.Builder().setInterface(secured.build()).addPeer(peer).build();
    }
}
