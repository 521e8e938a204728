package dev.sentinel.util;

import dev.sentinel.Sentinel;
import dev.sentinel.core.PlayerData;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Recognises Bedrock Edition players joining through Geyser/Floodgate, whose touch and controller
 * input legitimately moves and aims differently from a Java client.
 *
 * <p>Floodgate is an optional plug-in, so it is reached by reflection and never linked. Without
 * it, two traces Geyser/Floodgate leave on a player are used instead: the Floodgate account UUID
 * (its upper 64 bits are zero — no Java account has one) and a client brand naming Geyser or
 * Floodgate.</p>
 */
public final class BedrockUtil {

    private BedrockUtil() {}

    /** Never throws: a failed lookup means "not Bedrock". */
    public static boolean isBedrockPlayer(Sentinel plugin, Player player) {
        try {
            UUID id = player.getUniqueId();
            Boolean api = floodgateSays(plugin, id);
            if (api != null) return api;
            if (id.getMostSignificantBits() == 0L) return true;
            PlayerData d = plugin.playerData().getIfPresent(id);
            String brand = d != null && d.clientBrand != null ? d.clientBrand : player.getClientBrandName();
            if (brand == null) return false;
            String b = brand.toLowerCase(Locale.ROOT);
            return b.contains("geyser") || b.contains("floodgate");
        } catch (Throwable t) {
            return false;
        }
    }

    /** Floodgate's own answer, or {@code null} when Floodgate is not installed or cannot be asked. */
    private static Boolean floodgateSays(Sentinel plugin, UUID id) {
        try {
            Plugin fg = plugin.getServer().getPluginManager().getPlugin("floodgate");
            if (fg == null || !fg.isEnabled()) return null;
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi", true,
                    fg.getClass().getClassLoader());
            Object instance = api.getMethod("getInstance").invoke(null);
            Object r = api.getMethod("isFloodgatePlayer", UUID.class).invoke(instance, id);
            return r instanceof Boolean b ? b : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
