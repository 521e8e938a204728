package dev.sentinel.checks.world;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Times each break from its recorded mining start and compares it with an estimated minimum dig
 * time.
 */
public class FastBreakCheck extends Check {

    // Tracks when player started mining (ms)
    private final Map<UUID, Long> mineStart   = new ConcurrentHashMap<>();
    // Track the block they're mining
    private final Map<UUID, Material> mineTarget = new ConcurrentHashMap<>();

    public FastBreakCheck(SentinelAI plugin) {
        super(plugin, "FastBreak", CheckCategory.WORLD);
    }

    /**
     * Records the start time and block type. A later start by the same player overwrites the
     * earlier one.
     */
    public void onStartMine(Player player, Block block) {
        if (!isEnabled()) return;
        if (player.getGameMode() == GameMode.CREATIVE ||
            player.getGameMode() == GameMode.SPECTATOR) return;
        mineStart.put(player.getUniqueId(), System.currentTimeMillis());
        mineTarget.put(player.getUniqueId(), block.getType());
    }

    public void onBreak(BlockBreakEvent event, Player player) {
        if (!isEnabled()) return;
        if (player.getGameMode() == GameMode.CREATIVE ||
            player.getGameMode() == GameMode.SPECTATOR) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        UUID uuid = player.getUniqueId();
        // Entries are removed so one start serves at most one break. A break with no recorded
        // start is never checked.
        Long start = mineStart.remove(uuid);
        if (start == null) return; // No start event registered
        mineTarget.remove(uuid);

        long elapsed = System.currentTimeMillis() - start;
        long minTime = computeMinBreakTime(player, event.getBlock());

        // Apply TPS leniency and ping compensation
        double tpsMult = plugin.getTpsMonitor().getLeniencyMultiplier();
        long pingMs = p.getPing();
        // Example: 1125 ms × 0.8 / multiplier 1.0 − 100 ms ping = 800 ms. A larger multiplier or
        // ping shrinks the bound.
        long adjustedMin = (long) (minTime * 0.8 / tpsMult) - pingMs;

        // Bounds of zero or below never flag, e.g. hardness-0 blocks. A break of 200 ms against
        // 800 gives confidence 0.75.
        if (adjustedMin > 0 && elapsed < adjustedMin) {
            double conf = Math.min(1.0, 1.0 - (double) elapsed / adjustedMin);
            flagAndPrevent(player,
                String.format("FastBreak[%dms<%dms,%s]",
                    elapsed, adjustedMin, event.getBlock().getType().name()),
                conf, true);
            event.setCancelled(true);
        }
    }

    /**
     * Returns hardness × 30 / speed ticks with the right tool; without it, hardness × 100 ticks for
     * a block that needs it (the pickaxe ones) and hardness × 30 ticks for the rest, at 50 ms per
     * tick. Stone at 1.5 with a wooden pickaxe gives 1.5 × 30 / 2 = 22.5 ticks, which is 1125 ms.
     */
    private long computeMinBreakTime(Player player, Block block) {
        float hardness = block.getType().getHardness();
        if (hardness < 0) return Long.MAX_VALUE; // unbreakable
        if (hardness == 0) return 0;

        ItemStack tool = player.getInventory().getItemInMainHand();
        boolean canHarvest = isCorrectTool(tool, block);
        float speed = canHarvest ? getToolSpeed(tool, block, player) : 1.0f;

        // Haste boost
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int amp = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier() + 1;
            speed *= (1 + 0.2f * amp);
        }

        // Mining fatigue penalty
        if (player.hasPotionEffect(PotionEffectType.MINING_FATIGUE)) {
            int amp = player.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier() + 1;
            // Each fatigue level multiplies speed by 0.3, so level II gives ×0.09.
            speed *= (float) Math.pow(0.3, amp);
        }

        // As in vanilla, only blocks that need the tool to drop break at × 100 without it; dirt, logs,
        // wool or glass break at × 30 by hand or with any tool.
        float factor = canHarvest || !needsPickaxe(block.getType().name()) ? 30f : 100f;
        float ticks = hardness * factor / speed;
        return (long)(ticks * 50); // ticks → ms
    }

    private float getToolSpeed(ItemStack tool, Block block, Player player) {
        float speed = getBaseSpeed(tool.getType());
        int efficiency = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
        // Efficiency adds level² + 1, so level 3 adds 10.
        if (efficiency > 0) speed += (efficiency * efficiency + 1);
        return speed;
    }

    /**
     * The first matching substring wins. Names that match nothing get speed 1.
     */
    private float getBaseSpeed(Material tool) {
        String name = tool.name();
        if (name.contains("NETHERITE")) return 9f;
        if (name.contains("DIAMOND"))   return 8f;
        if (name.contains("IRON"))      return 6f;
        if (name.contains("GOLDEN"))    return 12f;
        if (name.contains("STONE"))     return 4f;
        if (name.contains("WOODEN"))    return 2f;
        return 1f;
    }

    /**
     * Tool fit is judged by substrings of the block and tool names. Blocks that match no group
     * count as wrong-tool.
     */
    private boolean isCorrectTool(ItemStack tool, Block block) {
        if (tool == null) return false;
        String blockName = block.getType().name();
        String toolName  = tool.getType().name();
        if (needsPickaxe(blockName))
            return toolName.contains("PICKAXE");
        if (blockName.contains("LOG") || blockName.contains("PLANK") || blockName.contains("WOOD"))
            return toolName.endsWith("_AXE");
        if (blockName.contains("DIRT") || blockName.contains("GRASS") ||
            blockName.contains("SAND") || blockName.contains("GRAVEL"))
            return toolName.contains("SHOVEL");
        if (blockName.contains("LEAVES") || blockName.contains("VINE"))
            return toolName.contains("SHEARS") || toolName.contains("HOE");
        return false;
    }

    /** The pickaxe group of {@link #isCorrectTool}: the blocks that need their tool to be mined. */
    private static boolean needsPickaxe(String blockName) {
        return blockName.contains("ORE") || blockName.contains("STONE") || blockName.contains("ROCK");
    }
}
