/*
 * Exercises the paid player checks by starting a harness with three opt-in checks enabled,
 * registering every check at the PRO tier, and then firing Bukkit events for Alice against Bob.
 * Many tests move a stored timestamp in Alice's or Bob's check data backwards, so a delay seems to
 * have passed without waiting. Others ask the host to advance ticks. Each assertion reads one
 * check's count, summed over its normal and shadow flags, so a test expects exactly 0 or 1 only
 * while that check stays untouched by other steps.
 */
package dev.sentinel.checks.player;

import static dev.sentinel.checks.CombatChecksTest.call;
import static dev.sentinel.checks.CombatChecksTest.data;
import static dev.sentinel.checks.CombatChecksTest.ready;
import static dev.sentinel.checks.MovementChecksTest.move;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.sentinel.Harness;
import dev.sentinel.license.LicenseManager;

import java.nio.file.Path;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The paid player checks, registered behind the gate (Tier.PRO) with the opt-in ones switched on.
 * Alice stands at the spawn (0.5, 64, 0.5) on the flat world's stone, looking along +z; Bob is
 * her opponent. Shadow checks count through their shadow flags.
 */
class PaidPlayerChecksTest {

    /**
     * JUnit gives each test a fresh directory, so the harness starts from empty state every time.
     */
    @TempDir Path dir;
    Harness h;
    Player alice, bob;

    @BeforeEach
    void start() {
        // Map.of rejects duplicate keys, so each opt-in check id may appear only once here.
        h = Harness.start(dir, Map.of("checks.antiafk-a.enabled", true, "checks.autotool-a.enabled", true,
                "checks.fastheal-a.enabled", true));
        // Registration has to follow Harness.start and come before any event is fired, or no check
        // would see the events.
        h.plugin.checks().registerAll(LicenseManager.Tier.PRO);
        alice = ready(h, "Alice");
        bob = ready(h, "Bob");
    }

    @AfterEach
    void stop() { h.stop(); }

    @Test
    void antiAfkFlagsJumpsInPlaceOnATimer() {
        // Five irregular gaps, spanning 2 to 4.1 seconds, come before the jump adds one more
        // interval.
        seed(data(h, alice).afkActionTimes, 2000, 3500, 2600, 4100, 3000);
        jump();
        assertEquals(0, flags("antiafk-a"), "a hand's rhythm");
        // These gaps stay within 20 ms of 3000 ms. The move placed before the jump breaks the
        // in-place run, so no flag is expected.
        seed(data(h, alice).afkActionTimes, 3000, 3010, 2990, 3000, 3005);
        move(alice, 0.3, 0, 0, true);
        jump();
        assertEquals(0, flags("antiafk-a"), "a step in between starts over");
        // The deque is seeded again, because the previous move and jump added stamps to it.
        seed(data(h, alice).afkActionTimes, 3000, 3010, 2990, 3000, 3005);
        jump();
        assertEquals(1, flags("antiafk-a"));
    }

    @Test
    void autoArmorFlagsAThirdPieceWithinTheWindow() {
        // Stone is clicked first and the three iron pieces after it, so only the third armor click
        // may flag.
        String[] armor = {"IRON_HELMET", "IRON_CHESTPLATE", "IRON_LEGGINGS", "STONE"};
        for (int i = 0; i < 4; i++) alice.getInventory().setItem(9 + i, new ItemStack(Material.valueOf(armor[i])));
        shiftClick(12);
        shiftClick(9);
        shiftClick(10);
        assertEquals(0, flags("autoarmor-a"), "stone is no armor");
        shiftClick(11);
        assertEquals(1, flags("autoarmor-a"));
    }

    @Test
    void autoCityFlagsDigsBesideAFreshlySettledOpponent() {
        // Alice stands three blocks along +x so that her digs are not at her own feet.
        alice.moveTo(new Location(alice.getWorld(), 3.5, 64, 0.5));
        move(bob, 0.1, 0, 0, true);
        // Bob's settle time is pushed back 2000 ms, so the two digs beside his feet do not count
        // as fresh.
        data(h, bob).cityFeetSinceMs -= 2000;
        dig(block(1, 64, 0));
        dig(block(-1, 64, 0));
        assertEquals(0, flags("autocity-a"), "two seconds after Bob got there");
        // After Bob moves again his settle time restarts. The dig at (2,64,0) is then one fresh
        // dig, and (1,64,1) adds a second.
        move(bob, 1, 0, 0, true);
        dig(block(2, 64, 0));
        assertEquals(0, flags("autocity-a"));
        dig(block(1, 64, 1));
        assertEquals(1, flags("autocity-a"), "twice at once");
    }

    @Test
    void autoEatFlagsSteadyInstantEatingAfterDamage() {
        // At food level 10 bread can be eaten again and again.
        alice.setFoodLevel(10);
        for (int i = 0; i < 5; i++) {
            call(new EntityDamageEvent(alice, DamageCause.ENTITY_ATTACK, 1));
            // Each meal starts 400 ms after the damage stamp.
            data(h, alice).lastDamageTaken -= 400;
            eat(Material.BREAD);
        }
        assertEquals(0, flags("autoeat-a"), "400 ms reactions");
        for (int i = 0; i < 5; i++) {
            call(new EntityDamageEvent(alice, DamageCause.ENTITY_ATTACK, 1));
            // With no backdating here, each of the five meals follows its damage at once.
            eat(Material.BREAD);
        }
        assertEquals(1, flags("autoeat-a"));
    }

    @Test
    void autoFishFlagsInstantReelsInARow() {
        for (int i = 0; i < 3; i++) {
            fish(PlayerFishEvent.State.BITE);
            // The bite is pushed 400 ms into the past before the catch, so each reel waits 400 ms.
            data(h, alice).lastFishBiteMs -= 400;
            fish(PlayerFishEvent.State.CAUGHT_FISH);
        }
        assertEquals(0, flags("autofish-a"));
        for (int i = 0; i < 3; i++) {
            fish(PlayerFishEvent.State.BITE);
            fish(PlayerFishEvent.State.CAUGHT_FISH);
        }
        assertEquals(1, flags("autofish-a"));
    }

    @Test
    void autoInteractFlagsAFastMetronomeOfEntityClicks() {
        // The gaps alternate 60/140 ms, averaging 100 ms but varying. Each sample pairs its stamp
        // with Bob's entity id.
        seedSamples(data(h, alice).autoInteractSamples, 60, 140, 60, 140, 60, 140, 60, 140, 100);
        call(new PlayerInteractEntityEvent(alice, bob));
        assertEquals(0, flags("autointeract-a"), "gaps of 60/140 ms");
        // Nine identical 100 ms gaps give a perfectly steady rhythm.
        seedSamples(data(h, alice).autoInteractSamples, 100, 100, 100, 100, 100, 100, 100, 100, 100);
        call(new PlayerInteractEntityEvent(alice, bob));
        assertEquals(1, flags("autointeract-a"));
    }

    @Test
    void autoRespawnFlagsRespawningBeforeTheButtonWorks() {
        call(new PlayerDeathEvent(alice, List.of(), 0, "died"));
        // The death is backdated 1.5 s, so this respawn comes late enough.
        data(h, alice).lastDeathMs -= 1500;
        respawn();
        assertEquals(0, flags("autorespawn-a"));
        call(new PlayerDeathEvent(alice, List.of(), 0, "died"));
        respawn();
        assertEquals(1, flags("autorespawn-a"));
        // With immediate respawn turned on there is no screen to click, so an instant respawn must
        // not add a flag.
        alice.getWorld().setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, true);
        call(new PlayerDeathEvent(alice, List.of(), 0, "died"));
        respawn();
        assertEquals(1, flags("autorespawn-a"), "no death screen to click");
    }

    @Test
    void autoToolFlagsAnUnbrokenRunOfLastInstantSwitches() {
        // Holding slot 1 first means each switchAndDig fires a real 0→1 change.
        alice.getInventory().setItem(1, new ItemStack(Material.DIAMOND_PICKAXE));
        alice.getInventory().setHeldItemSlot(1);
        for (int i = 0; i < 4; i++) switchAndDig(0);
        // The 300 ms switch splits the instant switches into runs of four, and neither run flags.
        // The next instant switch makes a run of five.
        switchAndDig(300);
        for (int i = 0; i < 4; i++) switchAndDig(0);
        assertEquals(0, flags("autotool-a"), "a switch 300 ms ahead broke the run");
        switchAndDig(0);
        assertEquals(1, flags("autotool-a"));
    }

    @Test
    void automationFlagsMiningWithADeadStillCamera() {
        for (int i = 0; i < 11; i++) {
            // Yaw alternates between 0.5 and 0.6 at pitch 40 across eleven breaks along the y=63
            // row.
            alice.setRotation(i % 2 == 0 ? 0.5f : 0.6f, 40);
            breakBlock(block(i, 63, 2));
        }
        assertEquals(0, flags("automation-a"), "the camera drifts");
        // The rotation is not set again, so all eleven breaks share the last yaw, 0.5 (i=10 is
        // even).
        for (int i = 0; i < 11; i++) breakBlock(block(i, 63, 3));
        assertEquals(1, flags("automation-a"));
    }

    @Test
    void blockReachFlagsABreakBeyondInteractRange() {
        // The second block is a further four blocks along +z, past the check's reach.
        breakBlock(block(0, 63, 4));
        assertEquals(0, flags("blockreach-a"), "3.7 blocks");
        breakBlock(block(0, 63, 8));
        assertEquals(1, flags("blockreach-a"), "7.6 blocks");
    }

    @Test
    void burrowFlagsABlockPlacedIntoOwnBody() {
        // The obsidian sits beside her. The torch fills her head block but has no collision box.
        place(block(2, 64, 0), Material.OBSIDIAN, block(2, 63, 0));
        place(block(0, 65, 0), Material.TORCH, block(0, 64, 0));
        assertEquals(0, flags("burrow-a"), "beside her, and a torch with no collision");
        // Solid obsidian in the block at her head height counts as burrowing.
        place(block(0, 65, 0), Material.OBSIDIAN, block(0, 66, 0));
        assertEquals(1, flags("burrow-a"));
    }

    @Test
    void chestStealerFlagsClicksPastTheContainerLimit() {
        alice.openInventory(new Inventory(null, InventoryType.CHEST));
        // Raw slots 0–7 lie in the chest's top part. Raw slot 40 is beyond the chest's 27 slots,
        // so it falls in Alice's own inventory.
        for (int i = 0; i < 8; i++) shiftClick(i);
        shiftClick(40);
        assertEquals(0, flags("cheststealer-a"), "8 container clicks, one in her own inventory");
        shiftClick(8);
        assertEquals(1, flags("cheststealer-a"));
    }

    @Test
    void rateChecksFlagOnlyPastTheirLimit() {
        // Each call to assertLimit runs its action exactly max times, expects no flag, then runs
        // it once more and expects one.
        assertLimit("fastheal-a", 3, () -> call(new EntityRegainHealthEvent(alice, 1, EntityRegainHealthEvent.RegainReason.SATIATED)));
        assertLimit("fastplace-a", 10, () -> place(block(0, 64, 3), Material.STONE, block(0, 63, 3)));
        assertLimit("fastsneak-a", 16, () -> call(new PlayerToggleSneakEvent(alice, true)));
        assertLimit("fastswap-a", 8, () -> call(new PlayerSwapHandItemsEvent(alice, new ItemStack(Material.AIR), new ItemStack(Material.STONE))));
        // EATING regains follow the SATIATED ones in the same instant, yet the count stays at 1.
        for (int i = 0; i < 10; i++) call(new EntityRegainHealthEvent(alice, 1, EntityRegainHealthEvent.RegainReason.EATING));
        assertEquals(1, flags("fastheal-a"), "only natural regeneration counts");
    }

    @Test
    void fastUseFlagsFinishingFoodBeforeItsUseTime() {
        alice.setFoodLevel(10);
        call(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR, new ItemStack(Material.BREAD), null, null));
        // Backdating by 1400 ms clears the 0.8 × 1.6 s = 1280 ms floor.
        data(h, alice).itemUseStart -= 1400;
        call(new PlayerItemConsumeEvent(alice, new ItemStack(Material.BREAD)));
        assertEquals(0, flags("fastuse-a"), "1.4 s, over 0.8 x 1.6 s");
        // Interact and consume come back to back, so the use time is close to zero.
        eat(Material.BREAD);
        assertEquals(1, flags("fastuse-a"));
    }

    @Test
    void ghostBlockFlagsAPlaceAgainstAir() {
        // The first stone rests on the ground at y=63. The second is placed against (0,67,2),
        // which is air.
        place(block(0, 64, 2), Material.STONE, block(0, 63, 2));
        assertEquals(0, flags("ghostblock-a"));
        place(block(0, 66, 2), Material.STONE, block(0, 67, 2));
        assertEquals(1, flags("ghostblock-a"));
    }

    @Test
    void illegalItemsFlagsOverstackedAndOverEnchantedItemsOutsideCreative() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        // Bukkit's addEnchantment rejects levels above the maximum, so level 6 needs
        // addUnsafeEnchantment.
        sword.addEnchantment(Enchantment.SHARPNESS, 5);
        hold(sword);
        assertEquals(0, flags("illegalitems-a"), "Sharpness V");
        sword.addUnsafeEnchantment(Enchantment.SHARPNESS, 6);
        hold(sword);
        // 65 stone is one over the 64 stack size. Together with the Sharpness VI sword this gives
        // two flags.
        hold(new ItemStack(Material.STONE, 65));
        assertEquals(2, flags("illegalitems-a"));
        alice.setGameMode(GameMode.CREATIVE);
        hold(sword);
        assertEquals(2, flags("illegalitems-a"), "creative makes anything");
    }

    @Test
    void invCleanerFlagsManyItemTypesDumpedAtOnce() {
        // Eleven drops of four distinct types: eight dirt plus three others. The bone makes a
        // fifth type.
        for (int i = 0; i < 8; i++) drop(Material.DIRT);
        for (String m : new String[]{"COBBLESTONE", "GRAVEL", "ROTTEN_FLESH"}) drop(Material.valueOf(m));
        assertEquals(0, flags("invcleaner-a"), "four types");
        drop(Material.BONE);
        assertEquals(1, flags("invcleaner-a"));
    }

    @Test
    void inventoryMoveFlagsSprintingOnWithAContainerOpen() {
        alice.openInventory(new Inventory(null, InventoryType.CHEST));
        for (int i = 0; i < 8; i++) move(alice, 0, 0, 0.28, true);
        assertEquals(0, flags("inventorymove-a"), "not sprinting");
        alice.setSprinting(true);
        // The inventory is closed and reopened so that the container opens while she is already
        // sprinting.
        alice.closeInventory();
        alice.openInventory(new Inventory(null, InventoryType.CHEST));
        // Five sprinting moves stay within the check's allowance, and the sixth one flags.
        for (int i = 0; i < 5; i++) move(alice, 0, 0, 0.28, true);
        assertEquals(0, flags("inventorymove-a"), "momentum, then under the buffer");
        move(alice, 0, 0, 0.28, true);
        assertEquals(1, flags("inventorymove-a"));
    }

    @Test
    void messageAuraFlagsChatAFixedTimeAfterEveryKill() {
        // The first three gaps are irregular. The last three fall within 300–310 ms.
        for (long gap : new long[]{900, 1500, 600, 300, 310, 305}) killAndChat(gap);
        assertEquals(0, flags("messageaura-a"));
        // A fourth kill-to-chat gap in the same band completes the pattern.
        killAndChat(302);
        assertEquals(1, flags("messageaura-a"), "300-310 ms after four kills");
    }

    @Test
    void noteBotFlagsChordsStruckInOneTick() {
        Block a = block(1, 64, 2), b = block(2, 64, 2);
        a.setType(Material.NOTE_BLOCK);
        b.setType(Material.NOTE_BLOCK);
        // Each strike gets its own tick, so no two notes ever share one.
        for (int i = 0; i < 3; i++) {
            strike(a);
            h.host.tick(1);
            strike(b);
            h.host.tick(1);
        }
        assertEquals(0, flags("notebot-a"), "one note a tick");
        // Three strikes in one tick form a single chord. The flag comes only when a second chord
        // follows in the next tick.
        strike(a);
        strike(a);
        strike(b);
        assertEquals(0, flags("notebot-a"), "one chord");
        h.host.tick(1);
        strike(a);
        strike(b);
        assertEquals(1, flags("notebot-a"));
    }

    @Test
    void nukerFlagsRepeatedMultiBreakTicksAndBreaksBehindTheHead() {
        // One break per tick for three ticks, then a tick with two breaks. One multi-break tick
        // alone does not flag.
        for (int i = 0; i < 3; i++) {
            breakBlock(block(i, 64, 2));
            h.host.tick(1);
        }
        breakBlock(block(0, 65, 2));
        breakBlock(block(1, 65, 2));
        assertEquals(0, flags("nuker-a"), "one tick over");
        h.host.tick(1);
        breakBlock(block(0, 66, 2));
        breakBlock(block(1, 66, 2));
        assertEquals(1, flags("nuker-a"), "two ticks running");
        h.host.tick(1);
        // Alice looks along +z, so a block at z=-3 is behind her.
        breakBlock(block(0, 65, -3));
        assertEquals(2, flags("nuker-a"), "behind her");
    }

    @Test
    void occlusionFlagsRepeatedBreaksThroughSolidRock() {
        // Breaks alternate between surface blocks she can see and blocks buried under stone at
        // y=60.
        breakBlock(block(0, 63, 1));
        breakBlock(block(0, 60, 0));
        breakBlock(block(0, 63, 2));
        breakBlock(block(1, 60, 0));
        assertEquals(0, flags("occlusion-a"), "visible breaks in between");
        // Two buried breaks in a row, with no visible break between them, produce the flag.
        breakBlock(block(2, 60, 0));
        assertEquals(1, flags("occlusion-a"));
    }

    @Test
    void packetMineFlagsBreaksWithNoDigStartButNotAPluginCascade() {
        Block log = block(0, 64, 2), other = block(0, 65, 2);
        log.setType(Material.OAK_LOG);
        other.setType(Material.OAK_LOG);
        // The dig announces the log. The second log breaks in the same tick, and that is taken as
        // a cascade rather than an unannounced break.
        dig(log);
        breakBlock(log);
        breakBlock(other);
        h.host.tick(1);
        breakBlock(block(2, 63, 1));
        assertEquals(0, flags("packetmine-a"), "an announced dig, a log felled with it, one unannounced break");
        // A second unannounced break after the tick flags.
        breakBlock(block(3, 63, 1));
        assertEquals(1, flags("packetmine-a"));
    }

    @Test
    void scaffoldBFlagsAMetronomeBridgingRhythm() {
        // Nine varied intervals are added, and the last-bridge stamp is set 250 ms back, so this
        // placement adds a tenth interval of 250 ms.
        data(h, alice).bridgeIntervals.addAll(List.of(250L, 180L, 320L, 260L, 210L, 300L, 240L, 280L, 200L));
        data(h, alice).lastBridgeMs = System.currentTimeMillis() - 250;
        bridge();
        assertEquals(0, flags("scaffold-b"));
        // Nine equal 250 ms intervals are appended, followed by another 250 ms placement.
        data(h, alice).bridgeIntervals.addAll(List.of(250L, 250L, 250L, 250L, 250L, 250L, 250L, 250L, 250L));
        data(h, alice).lastBridgeMs = System.currentTimeMillis() - 250;
        bridge();
        assertEquals(1, flags("scaffold-b"));
    }

    @Test
    void surroundFlagsThreeSidesOfTheFeetInOneTick() {
        place(block(1, 64, 0), Material.OBSIDIAN, block(1, 63, 0));
        // Two ticks pass, so the first side is not in the same tick as the others.
        h.host.tick(2);
        place(block(-1, 64, 0), Material.OBSIDIAN, block(-1, 63, 0));
        place(block(0, 64, 1), Material.OBSIDIAN, block(0, 63, 1));
        assertEquals(0, flags("surround-a"), "the first side two ticks earlier");
        // The third side in one tick completes the surround.
        place(block(0, 64, -1), Material.OBSIDIAN, block(0, 63, -1));
        assertEquals(1, flags("surround-a"));
    }

    @Test
    void towerFlagsPillaringFasterThanTheJumpCycle() {
        for (int i = 0; i < 7; i++) {
            // Alice rises one block per iteration and places under herself each time, with no
            // delay between placements. The sixth placement stays clean and the seventh flags.
            alice.moveTo(new Location(alice.getWorld(), 0.5, 65.2 + i, 0.5));
            place(block(0, 64 + i, 0), Material.DIRT, block(0, 63 + i, 0));
            if (i == 5) assertEquals(0, flags("tower-a"), "six in two seconds");
        }
        assertEquals(1, flags("tower-a"));
    }

    @Test
    void xCarryFlagsHitsWithTheCraftingGridLoaded() {
        hit();
        hit();
        assertEquals(0, flags("xcarry-a"));
        // Slot 2 of the top inventory is loaded, which the test names the crafting grid.
        alice.getOpenInventory().getTopInventory().setItem(2, new ItemStack(Material.DIAMOND, 3));
        hit();
        hit();
        assertEquals(1, flags("xcarry-a"));
    }

    // ---- driving ----

    private void assertLimit(String id, int max, Runnable action) {
        // An exact count of 1 is expected afterwards, so the check must begin this call at zero
        // flags.
        for (int i = 0; i < max; i++) action.run();
        assertEquals(0, flags(id), id + " at its limit");
        action.run();
        assertEquals(1, flags(id), id + " past it");
    }

    private void jump() {
        move(alice, 0, 0.42, 0, false);
        // Alice is put back down with a plain moveTo, so every jump starts from the same height.
        alice.moveTo(alice.getLocation().add(0, -0.42, 0));
    }

    private void shiftClick(int rawSlot) {
        // The click always targets her current open view, so raw slots follow whatever container
        // is open.
        call(new InventoryClickEvent(alice.getOpenInventory(), alice.getOpenInventory().getSlotType(rawSlot), rawSlot,
                ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY));
    }

    private void eat(Material food) {
        // The right-click sets the use start that the consume is measured against, as the fast-use
        // test shows by backdating itemUseStart between the two events.
        call(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR, new ItemStack(food), null, null));
        call(new PlayerItemConsumeEvent(alice, new ItemStack(food)));
    }

    private void fish(PlayerFishEvent.State state) { call(new PlayerFishEvent(alice, null, null, state)); }

    private void respawn() { call(new PlayerRespawnEvent(alice, alice.getWorld().getSpawnLocation(), false)); }

    private void switchAndDig(long msBefore) {
        call(new PlayerItemHeldEvent(alice, 0, 1));
        // Backdating the held-change stamp moves the switch msBefore ahead of the dig. With 0 ms
        // the dig comes right after the switch.
        data(h, alice).lastHeldChangeMs -= msBefore;
        dig(block(0, 63, 1));
    }

    private void hold(ItemStack item) {
        // The held event to slot 2 makes the check see the item now sitting there.
        alice.getInventory().setItem(2, item);
        call(new PlayerItemHeldEvent(alice, 0, 2));
    }

    private void drop(Material m) { call(new PlayerDropItemEvent(alice, new Item(alice.getLocation(), new ItemStack(m)))); }

    private void killAndChat(long gap) {
        bob.setKiller(alice);
        call(new PlayerDeathEvent(bob, List.of(), 0, "slain"));
        // Backdating the kill stamp makes the chat arrive gap milliseconds after the kill.
        data(h, alice).lastKillMs -= gap;
        h.host.chat("Alice", "gg " + gap);
    }

    private void strike(Block b) { call(new PlayerInteractEvent(alice, Action.LEFT_CLICK_BLOCK, null, b, BlockFace.UP)); }

    private void bridge() { place(block(0, 63, 2), Material.STONE, block(0, 63, 1)); }

    private void hit() { call(new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 1.0)); }

    private void dig(Block b) { call(new BlockDamageEvent(alice, b, new ItemStack(Material.AIR), false)); }

    private void breakBlock(Block b) { call(new BlockBreakEvent(b, alice)); }

    /** Sets the block, as the server has when it fires the event, then places it. */
    private void place(Block b, Material type, Block against) {
        // The block type is set before the event, so the checks see the block already in the
        // world.
        b.setType(type);
        call(new BlockPlaceEvent(b, b.getState(), against, new ItemStack(type), alice, true));
    }

    private Block block(int x, int y, int z) { return alice.getWorld().getBlockAt(x, y, z); }

    /** Past stamps with these gaps, the newest one the last gap before now. */
    private static void seed(Deque<Long> q, long... gaps) {
        // For gaps 2000, 3500 at time T, the deque becomes [T−5500, T−3500]: oldest first, newest
        // last.
        q.clear();
        long t = System.currentTimeMillis();
        for (int i = gaps.length - 1; i >= 0; i--) q.addFirst(t -= gaps[i]);
    }

    private void seedSamples(Deque<long[]> q, long... gaps) {
        q.clear();
        long t = System.currentTimeMillis();
        // The stamps are built the same way as in seed, each paired with Bob's entity id as the
        // interacted target.
        for (int i = gaps.length - 1; i >= 0; i--) q.addFirst(new long[]{t -= gaps[i], bob.getEntityId()});
    }

    private long flags(String id) {
        // Ids with no flags count as 0. Normal and shadow flags are added together, so a shadow
        // check is tested like any other.
        return h.plugin.suspicion().flagCounts().getOrDefault(id, 0L) + h.plugin.suspicion().shadowFlagCounts().getOrDefault(id, 0L);
    }
}
