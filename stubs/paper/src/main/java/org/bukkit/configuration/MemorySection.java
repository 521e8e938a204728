// Stand-in for the Paper API: org.bukkit.configuration.MemorySection, written from Sentinel's calls.
package org.bukkit.configuration;

/** A section held in memory, the kind every configuration tree is made of. */
public class MemorySection extends ConfigurationSection {
    protected MemorySection() {
        super();
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        super(parent, name);
    }
}
