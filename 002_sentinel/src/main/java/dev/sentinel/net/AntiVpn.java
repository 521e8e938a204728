package dev.sentinel.net;

import dev.sentinel.Sentinel;

/**
 * Placeholder for VPN/proxy screening of joins.
 *
 * <p>Sentinel builds one in every tier and exposes it through {@code Sentinel.antiVpn()}, but no
 * code calls any member of it and no config key names a VPN lookup, a provider or a block list.
 * It therefore holds nothing and performs no lookup: joins are handled by
 * {@link ConnectionGuard}, which does not consult it.
 */
public final class AntiVpn {

    public AntiVpn(Sentinel plugin) {
        // Nothing to keep: no caller reads state from this object.
    }
}
