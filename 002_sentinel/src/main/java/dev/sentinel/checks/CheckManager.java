/*
 * Builds the anticheat's check objects and hooks them into the server's event system according to
 * a license tier. A call to registerAll picks the tier's set, constructs each check, and passes
 * the list to register, which keeps only enabled checks whose id hasn't been seen yet. Those are
 * registered as Bukkit listeners and appended to a shared list. The id set and the check list
 * persist across calls, so a free-only load followed by a paid-tier load leaves each id registered
 * once. getChecks then exposes what was loaded.
 */
package dev.sentinel.checks;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.combat.AimGcdA;
import dev.sentinel.checks.combat.AimSnapA;
import dev.sentinel.checks.combat.AutoAnchorA;
import dev.sentinel.checks.combat.AutoAnvilA;
import dev.sentinel.checks.combat.AutoBlockA;
import dev.sentinel.checks.combat.AutoClickerA;
import dev.sentinel.checks.combat.AutoPotA;
import dev.sentinel.checks.combat.AutoTotemA;
import dev.sentinel.checks.combat.AutoTrapA;
import dev.sentinel.checks.combat.AutoWeaponA;
import dev.sentinel.checks.combat.BedAuraA;
import dev.sentinel.checks.combat.BowAimbotA;
import dev.sentinel.checks.combat.BowSpamA;
import dev.sentinel.checks.combat.ClickPatternA;
import dev.sentinel.checks.combat.CriticalsA;
import dev.sentinel.checks.combat.CrystalAuraA;
import dev.sentinel.checks.combat.HoneypotA;
import dev.sentinel.checks.combat.InvAttackA;
import dev.sentinel.checks.combat.InvalidRotationA;
import dev.sentinel.checks.combat.KillAuraA;
import dev.sentinel.checks.combat.KillAuraB;
import dev.sentinel.checks.combat.KillAuraC;
import dev.sentinel.checks.combat.KillAuraD;
import dev.sentinel.checks.combat.MaceSmashA;
import dev.sentinel.checks.combat.NoRotateA;
import dev.sentinel.checks.combat.NoSwingA;
import dev.sentinel.checks.combat.ReachA;
import dev.sentinel.checks.combat.VelocityA;
import dev.sentinel.checks.combat.VelocityVA;
import dev.sentinel.checks.movement.AirJumpA;
import dev.sentinel.checks.movement.AntiVoidA;
import dev.sentinel.checks.movement.AutoJumpA;
import dev.sentinel.checks.movement.AutoWalkA;
import dev.sentinel.checks.movement.BhopA;
import dev.sentinel.checks.movement.BoatFlyA;
import dev.sentinel.checks.movement.ElytraFlyA;
import dev.sentinel.checks.movement.ElytraSpeedA;
import dev.sentinel.checks.movement.EntitySpeedA;
import dev.sentinel.checks.movement.FastClimbA;
import dev.sentinel.checks.movement.FastFallA;
import dev.sentinel.checks.movement.FlightA;
import dev.sentinel.checks.movement.FlightB;
import dev.sentinel.checks.movement.GlideA;
import dev.sentinel.checks.movement.HighJumpA;
import dev.sentinel.checks.movement.JesusA;
import dev.sentinel.checks.movement.KeepSprintA;
import dev.sentinel.checks.movement.LongJumpA;
import dev.sentinel.checks.movement.NoFallA;
import dev.sentinel.checks.movement.NoSlowA;
import dev.sentinel.checks.movement.NoSlowSneakA;
import dev.sentinel.checks.movement.NoWebA;
import dev.sentinel.checks.movement.OmniSprintA;
import dev.sentinel.checks.movement.PhaseA;
import dev.sentinel.checks.movement.RiptideA;
import dev.sentinel.checks.movement.SafeWalkA;
import dev.sentinel.checks.movement.SpeedA;
import dev.sentinel.checks.movement.SpeedB;
import dev.sentinel.checks.movement.SpiderA;
import dev.sentinel.checks.movement.SpiderB;
import dev.sentinel.checks.movement.SpinA;
import dev.sentinel.checks.movement.SprintHackA;
import dev.sentinel.checks.movement.StepA;
import dev.sentinel.checks.movement.StrafeA;
import dev.sentinel.checks.movement.TimerA;
import dev.sentinel.checks.movement.VClipA;
import dev.sentinel.checks.movement.WaterSpeedA;
import dev.sentinel.checks.player.AntiAfkA;
import dev.sentinel.checks.player.AutoArmorA;
import dev.sentinel.checks.player.AutoCityA;
import dev.sentinel.checks.player.AutoEatA;
import dev.sentinel.checks.player.AutoFishA;
import dev.sentinel.checks.player.AutoInteractA;
import dev.sentinel.checks.player.AutoRespawnA;
import dev.sentinel.checks.player.AutoToolA;
import dev.sentinel.checks.player.AutomationA;
import dev.sentinel.checks.player.BlockReachA;
import dev.sentinel.checks.player.BurrowA;
import dev.sentinel.checks.player.ChestStealerA;
import dev.sentinel.checks.player.FastBreakA;
import dev.sentinel.checks.player.FastHealA;
import dev.sentinel.checks.player.FastPlaceA;
import dev.sentinel.checks.player.FastSneakA;
import dev.sentinel.checks.player.FastSwapA;
import dev.sentinel.checks.player.FastUseA;
import dev.sentinel.checks.player.GhostBlockA;
import dev.sentinel.checks.player.IllegalItemsA;
import dev.sentinel.checks.player.InventoryCleanerA;
import dev.sentinel.checks.player.InventoryMoveA;
import dev.sentinel.checks.player.MessageAuraA;
import dev.sentinel.checks.player.NoteBotA;
import dev.sentinel.checks.player.NukerA;
import dev.sentinel.checks.player.OcclusionA;
import dev.sentinel.checks.player.PacketMineA;
import dev.sentinel.checks.player.ScaffoldA;
import dev.sentinel.checks.player.ScaffoldB;
import dev.sentinel.checks.player.SurroundA;
import dev.sentinel.checks.player.TowerA;
import dev.sentinel.checks.player.XCarryA;
import dev.sentinel.checks.world.FreecamA;
import dev.sentinel.checks.world.XrayA;
import dev.sentinel.license.LicenseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class CheckManager {

    // Ids of the free-tier checks.
    private static final Set<String> FREE_CHECKS = Set.of(
            "killaura-a", "killaura-b",
            "reach-a",
            "speed-a",
            "flight-a",
            "nofall-a",
            "scaffold-a",
            "fastbreak-a",
            "autoclicker-a",
            "timer-a"
    );

    /**
     * Passed to every check constructor and used as the owning plugin when registering listeners.
     */
    private final Sentinel plugin;
    /**
     * Holds checks in the order they were registered: all free checks of a call come before its
     * paid ones. getChecks hands out this same object.
     */
    private final List<Check> checks = new ArrayList<>();
    /**
     * Ids already registered across every call. This set, not the check instances, decides
     * duplicates, because each call builds fresh instances.
     */
    private final Set<String> registeredIds = new HashSet<>();

    public CheckManager(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** Register with no tier, which loads only the free checks. */
    public void registerAll() {
        // A null tier takes the same path as FREE in the overload below.
        registerAll(null);
    }

    /**
     * Register checks for {@code tier}. {@code FREE} (or null) registers only the
     * free set; any other tier registers every check. Duplicate ids are skipped,
     * so it's safe to call again after an earlier free-only load to add the rest.
     */
    public void registerAll(LicenseManager.Tier tier) {
        // Any non-null tier other than FREE counts as a full load.
        boolean freeOnly = tier == null || tier == LicenseManager.Tier.FREE;

        // The free checks are built on every call, including repeat calls, and without the tryAdd
        // guard. A NoClassDefFoundError while constructing one of these propagates to the caller
        // instead of being skipped.
        List<Check> free = List.of(
                new ReachA(plugin),
                new KillAuraA(plugin),
                new KillAuraB(plugin),
                new SpeedA(plugin),
                new FlightA(plugin),
                new NoFallA(plugin),
                new ScaffoldA(plugin),
                new FastBreakA(plugin),
                new AutoClickerA(plugin),
                new TimerA(plugin)
            );

        // The free-only path returns here, so none of the paid checks are constructed.
        if (freeOnly) { register(free); return; }

        // Paid checks are collected here before any registration. An exception other than
        // NoClassDefFoundError from one of these constructors therefore aborts the call before
        // register(free) runs, and nothing from this call gets registered.
        List<Check> paid = new ArrayList<>();
        // tryAdd() skips a check whose classes can't be loaded.
        tryAdd(paid, () -> new KillAuraC(plugin));
        tryAdd(paid, () -> new KillAuraD(plugin));
        tryAdd(paid, () -> new InvalidRotationA(plugin));
        tryAdd(paid, () -> new VelocityA(plugin));
        tryAdd(paid, () -> new CriticalsA(plugin));
        tryAdd(paid, () -> new MaceSmashA(plugin));
        tryAdd(paid, () -> new BowSpamA(plugin));
        tryAdd(paid, () -> new BowAimbotA(plugin));
        tryAdd(paid, () -> new CrystalAuraA(plugin));
        tryAdd(paid, () -> new AutoTotemA(plugin));
        tryAdd(paid, () -> new AutoAnchorA(plugin));
        tryAdd(paid, () -> new AutoPotA(plugin));
        tryAdd(paid, () -> new SpiderA(plugin));
        tryAdd(paid, () -> new JesusA(plugin));
        tryAdd(paid, () -> new StepA(plugin));
        tryAdd(paid, () -> new NoSlowA(plugin));
        tryAdd(paid, () -> new NoWebA(plugin));
        tryAdd(paid, () -> new OmniSprintA(plugin));
        tryAdd(paid, () -> new AirJumpA(plugin));
        tryAdd(paid, () -> new HighJumpA(plugin));
        tryAdd(paid, () -> new StrafeA(plugin));
        tryAdd(paid, () -> new BoatFlyA(plugin));
        tryAdd(paid, () -> new FastFallA(plugin));
        tryAdd(paid, () -> new NoSlowSneakA(plugin));
        tryAdd(paid, () -> new SpinA(plugin));
        tryAdd(paid, () -> new KeepSprintA(plugin));
        tryAdd(paid, () -> new PhaseA(plugin));
        tryAdd(paid, () -> new VClipA(plugin));
        tryAdd(paid, () -> new FastClimbA(plugin));
        tryAdd(paid, () -> new FastPlaceA(plugin));
        tryAdd(paid, () -> new ScaffoldB(plugin));
        tryAdd(paid, () -> new SurroundA(plugin));
        tryAdd(paid, () -> new OcclusionA(plugin));
        tryAdd(paid, () -> new AutomationA(plugin));
        tryAdd(paid, () -> new NukerA(plugin));
        tryAdd(paid, () -> new AutoRespawnA(plugin));
        tryAdd(paid, () -> new ChestStealerA(plugin));
        tryAdd(paid, () -> new AutoArmorA(plugin));
        tryAdd(paid, () -> new InventoryCleanerA(plugin));
        tryAdd(paid, () -> new FastSwapA(plugin));
        tryAdd(paid, () -> new BlockReachA(plugin));
        tryAdd(paid, () -> new NoSwingA(plugin));
        tryAdd(paid, () -> new AutoFishA(plugin));
        tryAdd(paid, () -> new ElytraFlyA(plugin));
        tryAdd(paid, () -> new AntiAfkA(plugin));
        tryAdd(paid, () -> new SprintHackA(plugin));
        tryAdd(paid, () -> new AutoBlockA(plugin));
        tryAdd(paid, () -> new TowerA(plugin));
        tryAdd(paid, () -> new FastHealA(plugin));
        tryAdd(paid, () -> new AimSnapA(plugin));
        tryAdd(paid, () -> new AimGcdA(plugin));
        tryAdd(paid, () -> new ClickPatternA(plugin));
        tryAdd(paid, () -> new WaterSpeedA(plugin));
        tryAdd(paid, () -> new AutoToolA(plugin));
        tryAdd(paid, () -> new InvAttackA(plugin));
        tryAdd(paid, () -> new BhopA(plugin));
        tryAdd(paid, () -> new GhostBlockA(plugin));
        tryAdd(paid, () -> new AutoWalkA(plugin));
        tryAdd(paid, () -> new AntiVoidA(plugin));
        tryAdd(paid, () -> new VelocityVA(plugin));
        tryAdd(paid, () -> new FastSneakA(plugin));
        tryAdd(paid, () -> new RiptideA(plugin));
        tryAdd(paid, () -> new ElytraSpeedA(plugin));
        tryAdd(paid, () -> new GlideA(plugin));
        tryAdd(paid, () -> new InventoryMoveA(plugin));
        tryAdd(paid, () -> new IllegalItemsA(plugin));
        tryAdd(paid, () -> new FastUseA(plugin));
        tryAdd(paid, () -> new XrayA(plugin));
        tryAdd(paid, () -> new AutoEatA(plugin));
        tryAdd(paid, () -> new NoRotateA(plugin));
        tryAdd(paid, () -> new SafeWalkA(plugin));
        tryAdd(paid, () -> new EntitySpeedA(plugin));
        tryAdd(paid, () -> new XCarryA(plugin));
        tryAdd(paid, () -> new PacketMineA(plugin));
        tryAdd(paid, () -> new BedAuraA(plugin));
        tryAdd(paid, () -> new AutoAnvilA(plugin));
        tryAdd(paid, () -> new AutoTrapA(plugin));
        tryAdd(paid, () -> new AutoInteractA(plugin));
        tryAdd(paid, () -> new FreecamA(plugin));
        tryAdd(paid, () -> new LongJumpA(plugin));
        tryAdd(paid, () -> new AutoJumpA(plugin));
        tryAdd(paid, () -> new BurrowA(plugin));
        tryAdd(paid, () -> new AutoCityA(plugin));
        tryAdd(paid, () -> new NoteBotA(plugin));
        tryAdd(paid, () -> new MessageAuraA(plugin));
        tryAdd(paid, () -> new AutoWeaponA(plugin));
        tryAdd(paid, () -> new HoneypotA(plugin));
        tryAdd(paid, () -> new SpeedB(plugin));
        tryAdd(paid, () -> new SpiderB(plugin));
        tryAdd(paid, () -> new FlightB(plugin));

        // Free checks first, then the paid set — register skips already-added ids,
        // so free checks loaded earlier are not registered twice.
        register(free);
        // If free checks are already registered from an earlier call, register(free) adds nothing.
        // The new free instances are dropped, and only previously unseen paid ids are added.
        register(paid);
    }

    /** Register the enabled, not-yet-loaded subset of {@code list}. */
    private void register(List<Check> list) {
        // Iterates in list order, which fixes the order of entries in the checks list.
        for (Check c : list) {
            // enabled() is tested first, so a disabled check never reaches registeredIds.add and
            // its id stays unclaimed. For example, if speed-a is disabled during a free-only call,
            // it is skipped. If config later enables it, a later registerAll call registers the
            // new instance. An enabled check whose id is already in the set makes add return false
            // and is skipped.
            if (!c.enabled() || !registeredIds.add(c.id())) continue;
            // Hooks the check's event handlers into the server with this plugin as their owner.
            // This only runs for ids being registered for the first time, so no check id gets two
            // live listeners through this class.
            plugin.getServer().getPluginManager().registerEvents(c, plugin);
            // The check is recorded only after its listener registration returns. If
            // registerEvents throws, the check is not in the list, although its id was already
            // claimed on the previous line.
            checks.add(c);
        }
    }

    /** Construct a check; silently skips it if a class it needs is missing. */
    private void tryAdd(List<Check> list, Supplier<Check> s) {
        // Only NoClassDefFoundError is swallowed. The check is then left out of the list, its id
        // is never claimed, and no message is logged. Other errors or exceptions from the
        // constructor still propagate.
        try { list.add(s.get()); } catch (NoClassDefFoundError ignored) {}
    }

    /**
     * Returns the live internal list rather than a copy. Checks added by a later registerAll call
     * appear in it, and any change a caller makes to it changes the manager's state.
     */
    public List<Check> getChecks() { return checks; }
}
