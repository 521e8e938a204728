/*
 * Routes block break, block damage, block place, book edit and sign change events to the world and
 * exploit checks, which are fetched once from the plugin's check registry. Each handler first
 * drops players holding sentinelai.bypass. It then calls each of its non-null checks in a fixed
 * order. The fast-break check gets both the damage event, through onStartMine, and the later break
 * event for the same block, through onBreak.
 */
package dev.sentinel.listeners;

import dev.sentinel.SentinelAI;
import dev.sentinel.checks.exploit.BookExploitCheck;
import dev.sentinel.checks.exploit.SignExploitCheck;
import dev.sentinel.checks.world.AirPlaceCheck;
import dev.sentinel.checks.world.FastBreakCheck;
import dev.sentinel.checks.world.FastPlaceCheck;
import dev.sentinel.checks.world.NukerCheck;
import dev.sentinel.checks.world.ScaffoldCheck;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerEditBookEvent;

public class WorldListener implements Listener {

    private final SentinelAI       plugin;
    private final NukerCheck       nuker;
    private final ScaffoldCheck    scaffold;
    private final FastBreakCheck   fastBreak;
    private final FastPlaceCheck   fastPlace;
    private final AirPlaceCheck    airPlace;
    private final BookExploitCheck bookExploit;
    private final SignExploitCheck signExploit;

    /**
     * Looks up each check by name once. A name the registry returns null for leaves its field
     * null, and every handler then skips that check. An entry of another type fails the cast here
     * with ClassCastException.
     */
    public WorldListener(SentinelAI plugin) {
        this.plugin       = plugin;
        this.nuker        = (NukerCheck)       plugin.getCheckRegistry().get("Nuker");
        this.scaffold     = (ScaffoldCheck)    plugin.getCheckRegistry().get("Scaffold");
        this.fastBreak    = (FastBreakCheck)   plugin.getCheckRegistry().get("FastBreak");
        this.fastPlace    = (FastPlaceCheck)   plugin.getCheckRegistry().get("FastPlace");
        this.airPlace     = (AirPlaceCheck)    plugin.getCheckRegistry().get("AirPlace");
        this.bookExploit  = (BookExploitCheck) plugin.getCheckRegistry().get("BookExploit");
        this.signExploit  = (SignExploitCheck) plugin.getCheckRegistry().get("SignExploit");
    }

    /**
     * LOWEST runs this before other listeners, and ignoreCancelled = false means breaks already
     * cancelled elsewhere are still inspected, so the checks see every attempt.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onBlockBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        if (p.hasPermission("sentinelai.bypass")) return;
        if (nuker     != null) nuker.onBreak(e, p);
        if (fastBreak != null) fastBreak.onBreak(e, p);
    }

    /** Capture mine-start time for fast-break check. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent e) {
        // MONITOR with ignoreCancelled = true runs last and only for damage nobody cancelled, so a
        // start time is recorded only for mining that actually went ahead.
        Player p = e.getPlayer();
        if (p.hasPermission("sentinelai.bypass")) return;
        if (fastBreak != null) fastBreak.onStartMine(p, e.getBlock());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onBlockPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (p.hasPermission("sentinelai.bypass")) return;
        // Scaffold, fast-place and air-place all see the same event in this order. If one check
        // cancels it, the later ones still run, because these are direct calls.
        if (scaffold  != null) scaffold.onPlace(e, p);
        if (fastPlace != null) fastPlace.onPlace(e, p);
        if (airPlace  != null) airPlace.onPlace(e, p);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBookEdit(PlayerEditBookEvent e) {
        Player p = e.getPlayer();
        if (p.hasPermission("sentinelai.bypass")) return;
        if (bookExploit != null) bookExploit.onBookEdit(e, p);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onSignChange(SignChangeEvent e) {
        Player p = e.getPlayer();
        if (p.hasPermission("sentinelai.bypass")) return;
        if (signExploit != null) signExploit.onSignChange(e, p);
    }
}
