package dev.sentinel.net;

import dev.sentinel.Harness;
import dev.sentinel.store.RecordStore;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Free tier: a join's address reaches the record store (lookup's last IP) and the alt links (/ac alts). */
class ConnectionGuardTest {

    @TempDir Path dir;

    @Test
    void joinRecordsLastIpAndLinksAccountsSharingIt() throws Exception {
        Harness h = Harness.start(dir);
        try {
            Player alice = h.host.join("Alice", "203.0.113.7", "vanilla");
            h.host.op("Alice");
            RecordStore store = h.plugin.records();
            // Links are written on the store's own thread and Bob's pre-login reads them at once:
            // Alice's join must have landed before Bob comes from her address.
            h.await(() -> !store.ipKeysForUuid(alice.getUniqueId()).isEmpty());
            Player bob = h.host.join("Bob", "203.0.113.7", "vanilla");
            UUID bobId = bob.getUniqueId();

            // /ac lookup Alice → ip: 203.0.113.7
            h.await(() -> {
                RecordStore.Record r = store.lookupByName("Alice");
                return r != null && "203.0.113.7".equals(r.lastIp);
            });
            // /ac alts Bob → Alice, through the keys recorded for Bob
            h.await(() -> store.ipKeysForUuid(bobId).stream()
                    .anyMatch(k -> store.linkedAccounts(k, bobId, 0).stream().anyMatch(l -> "Alice".equals(l.name))));
            // staff notice raised by the alt link
            h.await(() -> alice.receivedMessages().stream().anyMatch(m -> m.contains("Bob shares an IP with Alice")));
        } finally {
            h.stop();
        }
    }
}
