package dev.sentinel.fingerprint;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Fallback client fingerprint database: a categorised list of known-client "signatures" (brand-name tokens and
 * registered plugin-channel namespaces) that catch common cheat clients even with no rule configured.
 *
 * <p>Matching is LOOSE and SUBSTRING-based, so the odd false positive is possible.
 *
 * <h2>Categories</h2>
 *
 * Each signature is tagged with a {@link Category} so the caller can decide how seriously to act on it:
 * <ul>
 *   <li>{@link Category#CHEAT} — known cheat clients (actionable).</li>
 *   <li>{@link Category#GHOST} — ghost clients that leave no physical trails (actionable by name).</li>
 *   <li>{@link Category#ABUSABLE} — legitimate-but-griefable clients (baritone, printer mods) — notify / inspect.</li>
 *   <li>{@link Category#AMBIGUOUS} — short or common words that ALSO collide with legitimate mods. NEVER actionable by
 *       brand alone; they only contribute weighted suspicion.</li>
 * </ul>
 */
public final class ClientDatabase {

    private ClientDatabase() {}

    /** How actionable a signature is. Only {@code CHEAT} and {@code GHOST} are eligible for an enforced policy. */
    public enum Category {
        CHEAT(true),      // known cheat clients — actionable
        GHOST(true),      // ghost clients leaving no trails — punishable (kick/ban)
        ABUSABLE(false),  // legitimate but griefable — notify only
        AMBIGUOUS(false), // collides with legitimate mods — weighted signal only
        LEGIT(false);     // known vanilla-equivalent mods — never punished

        private final boolean actionable;
        Category(boolean actionable) { this.actionable = actionable; }

        public boolean isActionable() { return actionable; }
    }

    /** A signature match: which client it is and why we believe it. */
    public record Match(String name, Category category, String evidence) {}

    /** Brand / namespace tokens that are LEGIT (vanilla-equivalent). A brand containing any of them, other than
     *  inside a signature token it also contains, is skipped entirely. */
    private static final Set<String> LEGIT_TOKENS = Set.of(
        // Vanilla / loaders
        "vanilla", "fabric", "forge", "neoforge", "quilt", "modloader",
        // Launcher/client framework brand families
        "lunarclient", "lunar", "badlion", "blc", "feather", "labymod", "essential", "pojav", "geyser", "floodgate",
        "bedrock", "optifine",
        // Common harmless perf / HUD mods
        "sodium", "lithium", "iris", "phosphor", "starlight", "ferritecore", "lazydfu",
        "immediatelyfast", "entityculling", "modmenu", "cloth-config", "fabric-api", "architectury",
        // Inventory / QoL HUDs (likely false positives if flagged)
        "jei", "roughlyenoughitems", "journeymap", "xaero", "voicechat", "replaymod",
        // Compatibility / translation modules (often legitimate)
        "viaversion", "viafabric", "mousetweaks", "inventorytweaks", "controlling", "betterf3");

    /** Known cheat clients, matched by substring on the brand or any registered channel. */
    private static final Map<String, String> CHEAT = build(
        "meteor", "Meteor Client",
        "wurst", "Wurst",
        "impact", "Impact",
        "rusherhack", "RusherHack",
        "liquidbounce", "LiquidBounce",
        "aristois", "Aristois",
        "bleachhack", "BleachHack",
        "kamiblue", "Kami Blue",
        "forgehax", "ForgeHax",
        "novoline", "Novoline",
        "vapeclient", "Vape",
        "vapelite", "Vape Lite",
        "sigmaclient", "Sigma",
        "fdpclient", "FDPClient",
        "ravenb", "Raven B+",
        "ravenxd", "Raven XD",
        "ravenweave", "RavenWeave",
        "tenacity", "Tenacity",
        "augustus", "Augustus",
        "exhibition", "Exhibition",
        "astolfo", "Astolfo",
        "zeroday", "ZeroDay",
        "dortware", "Dortware",
        "memeware", "Memeware",
        "lyrium", "Lyrium",
        "pulsive", "Pulsive",
        "monsoon", "Monsoon",
        "nightx", "NightX",
        "thunderhack", "ThunderHack",
        "earthhack", "EarthHack",
        "seppuku", "Seppuku",
        "oyvey", "OyVey",
        "phobos", "Phobos",
        "konas", "Konas",
        "gamesense", "GameSense",
        "salhack", "SalHack",
        "creepysalhack", "CreepySalHack",
        "nullpoint", "NullPoint",
        "skillclient", "SkillClient",
        "wolfram", "Wolfram",
        "huzuni", "Huzuni",
        "weepcraft", "WeepCraft",
        "nodus", "Nodus",
        "pixelclient", "PixelClient",
        "glowclient", "GlowClient",
        "rektsky", "RektSky",
        "onetapmc", "OneTap MC",
        "straightware", "Straightware",
        "smokex", "SmokeX",
        "diablorecode", "Diablo Recode",
        "sigmanextgen", "Sigma NextGen",
        "horion", "Horion",
        "toolbox", "Toolbox",
        "zephyr", "Zephyr",
        "nitr0", "Nitr0",
        "eternium", "Eternium",
        "packetclient", "Packet Client");

    /** Ghost clients with no physical artifacts, so movement analysis can't see them; a brand or
     *  channel match is the only signal. Marked GHOST so policy can punish them by name even though
     *  they leave no trails. */
    private static final Map<String, String> GHOST = build(
        "whiteout", "Whiteout (ghost)",
        "dripx", "Drip X (ghost)",
        "driplite", "Drip Lite (ghost)",
        "slinky", "Slinky (ghost)",
        "zoomin", "Zoomin (ghost)",
        "entropyclient", "Entropy (ghost)",
        "akiraghost", "Akira (ghost)",
        "lithiumghost", "Lithium Ghost (ghost)");

    /** Legitimate but automation-capable clients. Not actionable — listed so matches show a clean name
     *  instead of the raw brand. */
    private static final Map<String, String> ABUSABLE = build(
        "baritone", "Baritone (auto-walk/mine)",
        "schematica", "Schematica (printer-capable)",
        "litematica", "Litematica (printer-capable)",
        "minebot", "MineBot",
        "automine", "AutoMine",
        "printer", "Printer mod");

    /** Very common / short words that ALSO match legitimate mod names. These only ever produce a
     *  small suspicion bump (caller decides). They are NOT matched on brand alone — they require a
     *  corroborating channel namespace to be considered. */
    private static final Map<String, String> AMBIGUOUS = build(
        "rise", "Rise?",
        "moon", "Moon?",
        "echo", "Echo?",
        "leaf", "Leaf?",
        "wild", "Wild?",
        "myth", "Myth?",
        "mush", "Mush?",
        "sleek", "Sleek?",
        "nexus", "Nexus?",
        "bloom", "Bloom?",
        "silent", "Silent?",
        "cherry", "Cherry?",
        "lime", "Lime?",
        "cyan", "Cyan?",
        "aether", "Aether?",
        "helium", "Helium?",
        "hydro", "Hydro?",
        "sense", "Sense?",
        "polar", "Polar?",
        "alien", "Alien?",
        "dream", "Dream?",
        "karma", "Karma?",
        "breeze", "Breeze?",
        "crypt", "Crypt?",
        "dope", "Dope?",
        "loop", "Loop?",
        "phantom", "Phantom?",
        "prestige", "Prestige?",
        "aurora", "Aurora?",
        "raze", "Raze?",
        "corrosion", "Corrosion?",
        "crisp", "Crisp?",
        "exodus", "Exodus?",
        "mercury", "Mercury?",
        "cyanide", "Cyanide?",
        "excellent", "Excellent?",
        "shoreline", "Shoreline?",
        "flux", "Flux?",
        "eternal", "Eternal?",
        "azura", "Azura?",
        "future", "Future?",
        "inertia", "Inertia?",
        "lambda", "Lambda?",
        "remix", "Remix?",
        "diablo", "Diablo?",
        "ares", "Ares?",
        "catalyst", "Catalyst?",
        "pyro", "Pyro?",
        "boze", "Boze?",
        "akira", "Akira?",
        "xulu", "Xulu?",
        "kilo", "Kilo?",
        "jigsaw", "Jigsaw?",
        "hanabi", "Hanabi?",
        "resilience", "Resilience?",
        "baseclient", "BaseClient?",
        "strike", "Strike?",
        "genesis", "Genesis?",
        "vector", "Vector?",
        "panda", "Panda?",
        "onix", "Onix?");

    private static Map<String, String> build(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Scans the observed brand + channels and returns the best signature match, or {@code null}.
     *
     * <p>Precedence: {@link #LEGIT_TOKENS} in the brand (skip), then {@link Category#CHEAT}, then {@link Category#GHOST},
     * then {@link Category#ABUSABLE}. {@link Category#AMBIGUOUS} tokens alone NEVER produce a name-based match — they only return a match if a namespace in {@code
     * channels} independently confirms them, and even then the caller should only treat that as suspicion.
     */
    public static Match match(String brand, Set<String> channels) {
        String b = brand == null ? "" : brand.toLowerCase(Locale.ROOT);
        Set<String> chans = channels == null ? Set.of() : channels;

        // Whitelist short-circuit: if the brand contains ANY legit token, the player is on a known
        // vanilla-equivalent loader — return null immediately. A legit token found only inside a
        // signature token the brand contains ("forge" in "forgehax") does not count.
        for (String ok : LEGIT_TOKENS) {
            if (!b.isEmpty() && b.contains(ok) && Stream.of(CHEAT, GHOST, ABUSABLE).flatMap(table -> table.keySet().stream())
                    .noneMatch(token -> token.contains(ok) && b.contains(token))) return null;
        }

        // Namespace capture (the part before ":") for ambiguous matching.
        Set<String> namespaces = new TreeSet<>();
        for (String c : chans) {
            String lc = c.toLowerCase(Locale.ROOT);
            int idx = lc.indexOf(':');
            namespaces.add(idx > 0 ? lc.substring(0, idx) : lc);
        }
        // Never treat a known-legit namespace as ambiguous evidence.
        namespaces.removeIf(LEGIT_TOKENS::contains);

        // 1) Hard signatures: brand OR channel containing the token.
        Match m = scanLoose(CHEAT, Category.CHEAT, b, chans);
        if (m != null) return m;
        m = scanLoose(GHOST, Category.GHOST, b, chans);
        if (m != null) return m;
        m = scanLoose(ABUSABLE, Category.ABUSABLE, b, chans);
        if (m != null) return m;

        // 2) Ambiguous: ONLY confirmed by an exact namespace (never a raw brand substring).
        for (Map.Entry<String, String> e : AMBIGUOUS.entrySet()) {
            if (namespaces.contains(e.getKey())) {
                return new Match(e.getValue(), Category.AMBIGUOUS, "channel namespace '" + e.getKey() + "'");
            }
        }
        return null;
    }

    private static Match scanLoose(Map<String, String> table, Category cat,
                                   String brand, Set<String> chans) {
        for (Map.Entry<String, String> e : table.entrySet()) {
            String token = e.getKey();
            if (!brand.isEmpty() && brand.contains(token)) {
                return new Match(e.getValue(), cat, "brand '" + brand + "'");
            }
            for (String c : chans) {
                if (c.toLowerCase(Locale.ROOT).contains(token)) {
                    return new Match(e.getValue(), cat, "channel '" + c + "'");
                }
            }
        }
        return null;
    }

    /** Number of known signatures in the database. */
    public static int size() { return CHEAT.size() + GHOST.size() + ABUSABLE.size() + AMBIGUOUS.size(); }

    /** Classifies an arbitrary client-declared plugin channel against the known signature database,
     *  returning a short label suitable for logs: {@code "legit"} (legit namespace) / {@code "cheat"} /
     *  {@code "ghost"} / {@code "abusable"} / {@code "suspicious"} (ambiguous namespace only) / {@code "unknown"}. */
    public static String classifyChannel(String channel) {
        String lc = channel.toLowerCase(Locale.ROOT);
        int idx = lc.indexOf(':');
        String ns = idx > 0 ? lc.substring(0, idx) : lc;
        if (LEGIT_TOKENS.contains(ns)) return "legit";
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        tables.put("cheat", CHEAT);
        tables.put("ghost", GHOST);
        tables.put("abusable", ABUSABLE);
        for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
            for (String token : t.getValue().keySet()) {
                if (lc.contains(token)) return t.getKey();
            }
        }
        if (AMBIGUOUS.containsKey(ns)) return "suspicious";
        return "unknown";
    }

    /** The known-legit token list, exposed so callers can mirror "does this brand look legit?" logic
     *  without duplicating the list. */
    public static Set<String> legitTokens() { return new TreeSet<>(LEGIT_TOKENS); }
}
