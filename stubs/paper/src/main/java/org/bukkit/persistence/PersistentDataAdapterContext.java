// Stand-in for the Paper API: org.bukkit.persistence.PersistentDataAdapterContext, written from Sentinel's calls.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
