package dev.sentinel.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

public final class LicenseManager {

    public enum Tier {
        FREE, PRO, ULTIMATE;
        public boolean isProOrHigher() { return this == PRO || this == ULTIMATE; }
        public boolean isUltimate() { return this == ULTIMATE; }
    }

    private static final String PUBLIC_KEY_B64 =
            "MCowBQYDK2VwAyEA2igszuIVlFrV9oZp5Au5rULVo4Vm67o/RdBn99szMBo=";

    private static final int SIG_LEN = 64;
    private static final int V1_PAYLOAD = 8;
    private static final int V2_PAYLOAD = 8;
    private static final java.time.LocalDate EPOCH = java.time.LocalDate.of(1970, 1, 1);
    private static final int PRO_UPDATE_DAYS = 180;

    private final Path dataFolder;
    private final PublicKey publicKey;

    private volatile boolean activated = false;
    private volatile Tier tier = Tier.FREE;
    private volatile String serial = null;
    private volatile UUID boundWorld = null;
    private volatile int issuedDays = 0;
    private volatile int maxServers = 1;

    public LicenseManager(Path dataFolder) {
        this.dataFolder = dataFolder;
        this.publicKey = loadPublicKey();
    }

    public boolean isActivated() { return activated; }
    public Tier tier() { return tier; }
    public boolean isPro() { return activated && tier.isProOrHigher(); }
    public boolean isUltimate() { return activated && tier == Tier.ULTIMATE; }
    public boolean isProOrHigher() { return activated && tier.isProOrHigher(); }
    public String serial() { return serial; }
    public UUID boundWorld() { return boundWorld; }
    public int maxServers() { return maxServers; }
    public java.time.LocalDate issuedDate() { return issuedDays > 0 ? EPOCH.plusDays(issuedDays) : null; }

    public boolean isUpdateExpired() {
        if (!activated || tier != Tier.PRO) return false;
        if (issuedDays == 0) return false;
        long daysSinceIssued = java.time.temporal.ChronoUnit.DAYS.between(issuedDate(), java.time.LocalDate.now());
        return daysSinceIssued > PRO_UPDATE_DAYS;
    }

    public int updateDaysRemaining() {
        if (!activated || tier != Tier.PRO || issuedDays == 0) return -1;
        long elapsed = java.time.temporal.ChronoUnit.DAYS.between(issuedDate(), java.time.LocalDate.now());
        return Math.max(0, (int) (PRO_UPDATE_DAYS - elapsed));
    }

    private static PublicKey loadPublicKey() {
        try {
            byte[] der = Base64.getDecoder().decode(PUBLIC_KEY_B64);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalStateException("Embedded license public key is corrupt", e);
        }
    }

    public boolean verifyDetached(byte[] data, byte[] sig) {
        if (data == null || sig == null) return false;
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(publicKey);
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean revocationFlagPresent() {
        return Files.exists(dataFolder.resolve("revoked.flag"));
    }

    public void writeRevocationFlag(String reason) {
        try {
            Files.writeString(dataFolder.resolve("revoked.flag"),
                    (reason == null ? "revoked" : reason) + "\n" + System.currentTimeMillis(),
                    StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    public void clearRevocationFlag() {
        try {
            Files.deleteIfExists(dataFolder.resolve("revoked.flag"));
        } catch (IOException ignored) {
        }
    }

    public synchronized void loadOnEnable(UUID primaryWorld) {
        Path dat = dataFolder.resolve("license.dat");
        if (Files.exists(dat)) {
            try {
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(dat)) {
                    p.load(in);
                }
                Parsed parsed = verify(p.getProperty("key", ""));
                String world = p.getProperty("world", "");
                boolean worldMatch = primaryWorld != null && world.equals(primaryWorld.toString());
                // Ultimate licenses are not tied to a single world.
                boolean skipBind = parsed != null && parsed.tier == Tier.ULTIMATE;
                if (parsed != null && (worldMatch || skipBind)) {
                    this.activated = true;
                    this.tier = parsed.tier;
                    this.serial = parsed.serial;
                    this.issuedDays = parsed.issuedDays;
                    this.maxServers = parsed.maxServers;
                    this.boundWorld = primaryWorld;
                    return;
                }
            } catch (IOException ignored) {
            }
        }
        Path keyFile = dataFolder.resolve("license.key");
        if (Files.exists(keyFile)) {
            try {
                String raw = Files.readString(keyFile, StandardCharsets.UTF_8).trim();
                activate(raw, primaryWorld);
            } catch (IOException ignored) {
            }
        }
    }

    public synchronized Result activate(String rawKey, UUID primaryWorld) {
        Parsed parsed = verify(rawKey);
        if (parsed == null) {
            return new Result(false, "Invalid or unrecognised license key.", null, null);
        }
        if (primaryWorld == null) {
            return new Result(false, "No world is loaded yet to bind the license to.", null, null);
        }
        try {
            Files.createDirectories(dataFolder);
            Properties p = new Properties();
            p.setProperty("key", rawKey.trim());
            p.setProperty("world", primaryWorld.toString());
            p.setProperty("tier", parsed.tier.name());
            p.setProperty("serial", parsed.serial);
            p.setProperty("max-servers", String.valueOf(parsed.maxServers));
            p.setProperty("issued-days", String.valueOf(parsed.issuedDays));
            p.setProperty("activated-at", String.valueOf(System.currentTimeMillis()));
            try (OutputStream out = Files.newOutputStream(dataFolder.resolve("license.dat"))) {
                p.store(out, "Sentinel license — do not edit. Bound to this world.");
            }
            Files.deleteIfExists(dataFolder.resolve("license.key"));
        } catch (IOException e) {
            return new Result(false, "Could not write license file: " + e.getMessage(), null, null);
        }
        this.activated = true;
        this.tier = parsed.tier;
        this.serial = parsed.serial;
        this.issuedDays = parsed.issuedDays;
        this.maxServers = parsed.maxServers;
        this.boundWorld = primaryWorld;
        String tierName;
        switch (parsed.tier) {
            case PRO:
                tierName = "Pro";
                break;
            case ULTIMATE:
                tierName = "Ultimate";
                break;
            default:
                tierName = "Pro";
                break;
        }
        return new Result(true, "Activated — " + tierName + " tier (serial " + parsed.serial + ").", parsed.tier, parsed.serial);
    }

    public static final class Result {
        public final boolean ok;
        public final String message;
        public final Tier tier;
        public final String serial;
        Result(boolean ok, String message, Tier tier, String serial) {
            this.ok = ok; this.message = message; this.tier = tier; this.serial = serial;
        }
    }

    // Token layout: payload (first byte is the version) followed by a 64-byte Ed25519 signature.
    private Parsed verify(String raw) {
        if (raw == null) return null;
        try {
            byte[] token = decodeToken(raw);
            if (token == null) return null;

            int version = token[0] & 0xFF;
            int payloadLen = version == 2 ? V2_PAYLOAD : V1_PAYLOAD;
            if (token.length != payloadLen + SIG_LEN) return null;

            byte[] payload = new byte[payloadLen];
            byte[] sig = new byte[SIG_LEN];
            System.arraycopy(token, 0, payload, 0, payloadLen);
            System.arraycopy(token, payloadLen, sig, 0, SIG_LEN);

            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(publicKey);
            s.update(payload);
            if (!s.verify(sig)) return null;

            if (version == 1) {
                Tier t = payload[1] == 1 ? Tier.PRO : Tier.PRO;
                StringBuilder ser = new StringBuilder(12);
                for (int i = 2; i < payloadLen; i++) ser.append(String.format("%02X", payload[i] & 0xFF));
                return new Parsed(t, ser.toString(), 0, 1);
            }
            if (version != 2) return null;

            Tier t = switch (payload[1] & 0xFF) {
                case 1 -> Tier.PRO;
                case 2 -> Tier.ULTIMATE;
                default -> Tier.PRO;
            };
            int servers = payload[2] & 0xFF;
            int days = ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF);
            StringBuilder ser = new StringBuilder(6);
            for (int i = 5; i < payloadLen; i++) ser.append(String.format("%02X", payload[i] & 0xFF));
            return new Parsed(t, ser.toString(), days, Math.max(1, servers));
        } catch (Exception e) {
            return null;
        }
    }

    private record Parsed(Tier tier, String serial, int issuedDays, int maxServers) {}

    private static byte[] decodeToken(String raw) {
        String s = raw.trim().toUpperCase(java.util.Locale.ROOT);
        if (s.startsWith("SENT-")) s = s.substring(5);
        s = s.replaceAll("[^A-Z2-7]", "");
        return base32Decode(s);
    }

    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static byte[] base32Decode(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(s.length() * 5 / 8 + 1);
        int buffer = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = B32.indexOf(s.charAt(i));
            if (v < 0) return null;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }


}
