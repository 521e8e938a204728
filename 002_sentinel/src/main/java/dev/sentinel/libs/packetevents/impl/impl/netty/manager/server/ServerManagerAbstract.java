/*
 * Base server manager that leaves getVersion, reporting the running server version, for each
 * subclass to supply.
 */
package dev.sentinel.libs.packetevents.impl.impl.netty.manager.server;

import dev.sentinel.libs.packetevents.api.manager.server.ServerManager;
import dev.sentinel.libs.packetevents.api.manager.server.ServerVersion;

public abstract class ServerManagerAbstract implements ServerManager {

    @Override
    public abstract ServerVersion getVersion();
}
