package dev.sentinel.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Everything Sentinel tracks about one player. Fields are public and plain;
 * checks read and write them directly.
 */
public class PlayerData {

    public final UUID uuid;
    public final String name;

    // --- session / safety ---
    public long joinTime = System.currentTimeMillis();
    public long lastTeleport = System.currentTimeMillis();
    /** Last time the server applied velocity or the player took damage. */
    public long lastVelocity = 0;
    /** Last time the player took damage. */
    public long lastDamageTaken = 0;
    /** Last riptide launch (used to exempt trident flight). */
    public long lastRiptide = 0;

    // --- movement history ---
    public Location lastLocation;
    public Location lastGroundLocation;
    public int airTicks = 0;            // consecutive ticks off ground
    public int ascentTicks = 0;         // consecutive upward ticks
    public int groundSpoofTicks = 0;    // bursts of "onGround" lying in the air
    public int waterWalkTicks = 0;      // consecutive over-fluid ticks walking on the surface unsupported

    // sliding window of vertical deltas
    public final Deque<Double> deltaYWindow = new ArrayDeque<>();

    // --- horizontal speed ---
    public double windowDistance = 0.0;
    public long windowStart = System.currentTimeMillis();
    public int speedStrikes = 0;

    // --- timer (move-events-per-second) ---
    public int moveEventsThisSecond = 0;
    public long moveSecondStart = System.currentTimeMillis();
    public int timerStrikes = 0;

    // --- movement-reset tick guard ---
    public long movementResetTick = Long.MIN_VALUE;

    // --- combat ---
    public final Deque<Long> clickTimes = new ArrayDeque<>();      // CPS tracking
    public final Deque<Long> combatHitTimes = new ArrayDeque<>();  // aura / multi-aura
    public final Map<Integer, Long> recentTargets = new ConcurrentHashMap<>(); // entityId -> last hit time
    public double reachBuffer = 0;
    public double angleBuffer = 0;
    public double raytraceBuffer = 0;
    public double critBuffer = 0;
    public double maceBuffer = 0;
    public double scaffoldBuffer = 0;
    /** Buffer for InventoryMove. */
    public double invMoveBuffer = 0;

    // --- knockback (AntiKnockback) ---
    public long kbAppliedAt = 0; // ms when player was damaged
    /** Expected knockback horizontal distance. */
    public double kbExpectedH = 0;
    public double kbStartX = 0;
    public double kbStartZ = 0;
    public boolean kbPending = false;
    /** Recent knockback ratios (measured/expected). */
    public final Deque<Double> kbRatios = new ArrayDeque<>();

    // --- block interaction ---
    /** FastBreak: blockKey -> per-block dig state. */
    public final Map<Long, long[]> blockDamage = new ConcurrentHashMap<>();
    /** Fast place / scaffold rate. */
    public final Deque<Long> placeTimes = new ArrayDeque<>();
    /** PacketMine / Nuker: recent block-break completion times. */
    public final Deque<Long> breakTimes = new ArrayDeque<>();
    /** Nuker: server tick of last break, and breaks seen on that same tick. */
    public int lastBreakTick = -1;
    public int breaksThisTick = 0;
    /** Nuker: consecutive ticks where a break was attempted immediately. */
    public int nukerTickStrikes = 0;
    /** Tick of the last block place. */
    public int lastPlaceTick = -1;

    // --- FastUse ---
    public boolean digging = false;
    public long lastDigActivityMs = 0;

    // --- ghost spider rise (spider without wall contact) ---
    public int spiderTicks = 0;         // consecutive ticks rising off ground
    public double spiderRise = 0;       // accumulated rise in current burst
    // --- NoWeb ---
    public int noWebTicks = 0;
    // --- OmniSprint (moving backwards while sprinting) ---
    public int omniSprintTicks = 0;
    // --- AirJump ---
    public double airJumpPrevDy = 0.0;
    public boolean airJumpArmed = false;
    // --- AutoTotem ---
    public long lastTotemPop = 0;
    public int autoTotemStreak = 0;
    // --- FastClimb (climb rate cap) ---
    public double climbWindowUp = 0.0;
    public long climbWindowStart = System.currentTimeMillis();
    // --- XRay (mined-ore exposure ratio) ---
    public int oresMined = 0;
    public int oresUnexposed = 0;
    public long lastXrayAlert = 0;

    // --- client fingerprint ---
    public String clientBrand = null;
    public final Set<String> channels = new HashSet<>();
    public boolean fingerprintChecked = false;

    // --- detection output ---
    public double suspicion = 0;            // rolling suspicion score
    public final Map<String, Double> checkVl = new ConcurrentHashMap<>();
    public final Deque<String> recentDetails = new ArrayDeque<>();
    /** Shadow-mode violation levels. */
    public final Map<String, Double> shadowVl = new ConcurrentHashMap<>();
    /** Last flag time per (category:check), for flag deduplication. */
    public final Map<String, Long> lastFlagTime = new ConcurrentHashMap<>();
    // --- chat ---
    public final Deque<String> lastMessages = new ArrayDeque<>();
    public final Deque<Long> messageTimes = new ArrayDeque<>();
    public long muteUntil = 0;
    public int chatStrikes = 0;

    public PlayerData(Player player) {
        this.uuid = player.getUniqueId();
        this.name = player.getName();
        this.lastLocation = player.getLocation();
    }

    /** Reset only transient motion/prediction state. Violation levels and suspicion persist. */
    public void resetMovementPrediction() {
        long now = System.currentTimeMillis();
        airTicks = 0;
        ascentTicks = 0;
        groundSpoofTicks = 0;
        waterWalkTicks = 0;
        deltaYWindow.clear();
        windowDistance = 0.0;
        windowStart = now;
        speedStrikes = 0;
        moveEventsThisSecond = 0;
        moveSecondStart = now;
        timerStrikes = 0;
        spiderTicks = 0;
        spiderRise = 0.0;
        noWebTicks = 0;
        omniSprintTicks = 0;
        airJumpPrevDy = 0.0;
        airJumpArmed = false;
        predPrevDy = 0.0;
        predBuffer = 0.0;
        predAirTicks = 0;
        predSeeded = false;
        predGravity = Double.NaN;
        strafePrevVx = 0.0;
        strafePrevVz = 0.0;
        strafeStreak = 0;
        boatFlyTicks = 0;
        elytraClimbTicks = 0;
        elytraPrevY = 0.0;
        elytraPrevHSpeed = 0.0;
        sprintLowFoodTicks = 0;
        waterSpeedTicks = 0;
        bhopJumps.clear();
        bhopWindowDist = 0.0;
        bhopWindowStart = now;
        straightLineTicks = 0;
        autoWalkYaw = 0f;
        autoWalkStepSum = 0.0;
        wasInVoid = false;
        elytraSpeedTicks = 0;
        glideNoElytraTicks = 0;
        jumpBaseY = 0.0;
        highJumpPrevGround = true;
        fastFallPrevDy = 0.0;
        fastFallStreak = 0;
        sneakSpeedStreak = 0;
        sneakPrevSpeed = 0.0;
        spinStreak = 0;
        keepSprintStreak = 0;
        phaseStreak = 0;
        vclipPrevDy = 0.0;
        noSlowStrikes = 0;
        safeWalkPrevStep = 0.0;
        safeWalkPrevDx = 0.0;
        safeWalkPrevDz = 0.0;
        safeWalkHalts.clear();
        entitySpeedStreak = 0;
        speedBPrev = -1;
        speedBStreak = 0;
        spiderBPrevDy = Double.NaN;
        spiderBStreak = 0;
        fbAirTicks = 0;
        fbBandMinY = 0;
        fbBandMaxY = 0;
        fbGroundSpoofStreak = 0;
        longJumpTakeoff = null;
        longJumpAirTicks = 0;
        longJumpStreak = 0;
        autoJumpWasGround = true;
        autoJumpSamples.clear();
        climbWindowUp = 0;
        climbWindowStart = now;
        kbPending = false;
        kbvPending = false;
    }

    /** Resets prediction state and re-seeds the last accepted location. */
    public void resetMovementPrediction(Location acceptedPosition) {
        resetMovementPrediction();
        lastLocation = acceptedPosition == null ? null : acceptedPosition.clone();
        lastGroundLocation = null;
    }

    /**
     * True if movement checks should skip this player, including while flight
     * is allowed or active.
     */
    public boolean isMovementExempt(Player p) {
        return isMovementExemptIgnoringFlight(p) || p.getAllowFlight() || p.isFlying();
    }

    public boolean isMovementExemptIgnoringFlight(Player p) {
        long now = System.currentTimeMillis();
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.isInsideVehicle()
                || p.isGliding()
                || p.isRiptiding()
                || p.isSleeping()
                || p.isDead()
                || now - joinTime < 5_000
                || now - lastTeleport < 3_000
                || now - lastRiptide < 3_000;
    }

    public boolean recentVelocity(long graceMs) {
        return System.currentTimeMillis() - lastVelocity < graceMs;
    }

    // ======================================================================
    // Additional movement / combat state
    // ======================================================================

    // --- Scaffold tower ---
    public final Deque<Long> towerPlaces = new ArrayDeque<>(); // ms timestamps of upward adjacent places
    public int lastTowerY = -9999;

    // --- Regen ---
    public final Deque<Long> regenTimes = new ArrayDeque<>();

    // --- Aim: yaw-delta temporal pattern ---
    public final Deque<Float> aimYawWindow = new ArrayDeque<>();
    public double aimSnapBuffer = 0;

    // --- Aim: GCD granularity ---
    public final Deque<Double> aimGcdWindow = new ArrayDeque<>();
    public double aimGcdBuffer = 0;
    public long aimGcdLastEval = 0;

    public int waterSpeedTicks = 0;   // consecutive in-fluid speed streak

    // --- AutoTool / inventory attack ---
    public long lastHeldChangeMs = 0;
    public int autoToolStreak = 0;
    public double invAttackBuffer = 0;
    /** InvAttack: last click in the player's own inventory screen (0 once it closes). */
    public long invAttackOwnClickMs = 0;

    // --- Elytra ---
    public int elytraClimbTicks = 0;
    public double elytraPrevY = 0, elytraPrevHSpeed = 0;
    public long lastFireworkMs = 0;

    // --- BoatFly ---
    public int boatFlyTicks = 0;

    // --- NoSwing ---
    public long lastSwingMs = 0;
    public double noSwingBuffer = 0;

    // --- AutoFish ---
    public long lastFishBiteMs = 0;
    public int autoFishStreak = 0;

    // --- AFK / activity ---
    public long lastSignificantMoveMs = System.currentTimeMillis();
    public final Deque<Long> afkActionTimes = new ArrayDeque<>();

    // --- Sprint with low food ---
    public int sprintLowFoodTicks = 0;

    // --- AutoBlock ---
    public double autoBlockBuffer = 0;

    // better BHop: jumps
    public final Deque<Long> bhopJumps = new ArrayDeque<>();
    public double bhopWindowDist = 0;
    public long bhopWindowStart = System.currentTimeMillis();
    // --- GhostBlock buffer ---
    public double ghostBlockBuffer = 0;
    // --- AutoWalk / void ---
    public int straightLineTicks = 0;
    public float autoWalkYaw = 0f;
    public double autoWalkStepSum = 0;
    public boolean wasInVoid = false;

    // --- sneak on/off toggle rate ---
    public final Deque<Long> sneakToggles = new ArrayDeque<>();

    // ======================================================================
    // Movement realism state
    // ======================================================================

    // --- ElytraSpeed ---
    public int elytraSpeedTicks = 0;
    // --- GlideNoElytra ---
    public int glideNoElytraTicks = 0;
    // --- HighJump ---
    public double jumpBaseY = 0;
    public boolean highJumpPrevGround = true;
    // --- FastFall ---
    public double fastFallPrevDy = 0;
    public int fastFallStreak = 0;
    // --- SneakSpeed ---
    public int sneakSpeedStreak = 0;
    public long sneakStartMs = 0;
    public double sneakPrevSpeed = 0;
    // --- block-twirl rotation ---
    public int spinStreak = 0;
    // --- KeepSprint ---
    public int keepSprintStreak = 0;
    // --- VClip / Phase ---
    public int phaseStreak = 0;
    public double vclipPrevDy = 0;
    public long lastDeathMs = 0;

    // --- inventory / item action timings ---
    public final Deque<Long> containerClicks = new ArrayDeque<>();
    public final Deque<Long> armorEquips = new ArrayDeque<>();
    public final Deque<Long> dropTimes = new ArrayDeque<>();
    public final Deque<long[]> dropSamples = new ArrayDeque<>();
    public final Deque<Long> swapTimes = new ArrayDeque<>();
    public final Deque<Long> anchorActions = new ArrayDeque<>();
    public final Deque<Long> potionThrows = new ArrayDeque<>();

    // --- vertical knockback ---
    public long kbvAppliedAt = 0;
    public double kbvStartY = 0;
    public double kbvExpectedV = 0;
    public boolean kbvPending = false;

    // --- Scaffold B / bridging ---
    public double scaffoldBBuffer = 0;
    public long lastBridgeMs = 0;
    public final Deque<Long> bridgeIntervals = new ArrayDeque<>();
    public final Deque<long[]> recentPlaces = new ArrayDeque<>();

    // --- Bow ---
    public final Deque<Long> bowShots = new ArrayDeque<>();
    public double bowAimBuffer = 0;

    // --- Crystal ---
    public final Deque<Long> crystalActions = new ArrayDeque<>();

    // --- occlusion / rotation automation ---
    public double occlusionBuffer = 0;
    public final Deque<float[]> rotSamples = new ArrayDeque<>();
    public int automationStreak = 0;

    // --- item use ---
    public boolean usingItem = false;
    public long itemUseStart = 0;
    public Material itemUseType = null;
    // --- NoSlow ---
    public int noSlowStrikes = 0;
    public final Deque<Long> autoEatLatencies = new ArrayDeque<>();
    public final Deque<float[]> noRotateSamples = new ArrayDeque<>();
    // --- SafeWalk ---
    public double safeWalkPrevStep = 0;
    public double safeWalkPrevDx = 0;
    public double safeWalkPrevDz = 0;
    public final Deque<double[]> safeWalkHalts = new ArrayDeque<>();

    // --- EntityControl: speed while mounted ---
    public int entitySpeedStreak = 0;
    // --- XCarry ---
    public int xCarryBuffer = 0;
    // --- Speed B: distance above friction+sprint for several ticks ---
    public double speedBPrev = -1.0;
    public int speedBStreak = 0;
    // --- Step/Spider B ---
    public double spiderBPrevDy = Double.NaN;
    public int spiderBStreak = 0;
    // --- airborne band / ground-spoof tracking ---
    public int fbAirTicks = 0;
    public double fbBandMinY = 0, fbBandMaxY = 0;
    public int fbGroundSpoofStreak = 0;

    // --- WeaponSwap: auto mid-combat weapon change ---
    public long lastWeaponSwapMs = 0;
    public double weaponSwapFrom = 0, weaponSwapTo = 0;
    public int autoWeaponStreak = 0;
    // --- NoteBot chords ---
    public final Deque<long[]> noteBotHits = new ArrayDeque<>(); // {ms, target}
    public int noteBotChords = 0;
    public long lastKillMs = 0;
    public final Deque<Long> messageAuraGaps = new ArrayDeque<>();
    // --- Burrow ---
    public int burrowEvents = 0;
    public long lastOrdinaryPlaceMs = 0;
    // --- AutoCity ---
    public final Deque<long[]> autoCityBreaks = new ArrayDeque<>(); // {ms, targetEntityId}
    /** AutoCity: the block this player's feet are in (packed x/y/z) and since when (ms). */
    public long cityFeetKey = Long.MIN_VALUE;
    public long cityFeetSinceMs = 0;
    // --- LongJump ---
    public Location longJumpTakeoff = null;
    public int longJumpAirTicks = 0;
    public int longJumpStreak = 0;
    // --- AutoJump ---
    public boolean autoJumpWasGround = true;
    public final Deque<double[]> autoJumpSamples = new ArrayDeque<>(); // {airTicks, absDy}
    // --- Freecam ---
    public Location freecamLastPose = null;
    public int freecamFrozenTicks = 0;
    public long freecamLastActivity = 0;
    public final Deque<Long> freecamEpisodes = new ArrayDeque<>(); // timestamps of detaches

    // --- Movement exempt micro-state ---
    public Location invMoveLastLoc = null;
    public long noSwingLastJudged = 0;

    // --- BedAura / AutoAnvil / AutoTrap / AutoInteract ---
    public final Deque<Long> bedAuraActions = new ArrayDeque<>();
    public final Deque<Long> autoAnvilPlaces = new ArrayDeque<>();
    public final Deque<long[]> autoTrapPlaces = new ArrayDeque<>();
    public final Deque<long[]> autoInteractSamples = new ArrayDeque<>();
    /** ClickPattern: landed hits {ms, target entity id} for CadenceAnalyzer. */
    public final Deque<long[]> clickPatternHits = new ArrayDeque<>();

    // --- announced dig starts (block coordinates of recent BlockDamageEvents) ---
    private static final int MAX_DIG_STARTS = 32;
    private final Deque<int[]> digStarts = new ArrayDeque<>();
    public final Deque<Long> packetMineBreaks = new ArrayDeque<>();
    public long lastAccountedBreakMs = 0;
    public Material breakTickMaterial = null;
    public int[] breakTickOrigin = null;
    public boolean breakTickAnnounced = false;

    /** Remembers a dig start, keeping only the most recent entries. */
    public void recordDigStart(int x, int y, int z) {
        digStarts.addLast(new int[]{x, y, z});
        while (digStarts.size() > MAX_DIG_STARTS) {
            digStarts.removeFirst();
        }
    }

    /** True if a remembered dig start lies within {@code r} blocks on every axis. */
    public boolean announcedDigNear(int x, int y, int z, int r) {
        for (int[] s : digStarts) {
            if (Math.abs(s[0] - x) <= r && Math.abs(s[1] - y) <= r && Math.abs(s[2] - z) <= r) {
                return true;
            }
        }
        return false;
    }

    // --- Prediction movement ---

    public double predPrevDy = 0, predBuffer = 0;

    public int predAirTicks = 0;

    public boolean predSeeded = false;

    public double predGravity = Double.NaN; // NaN until calibrated

    // --- Strafe signature check ---

    public double strafePrevVx = 0, strafePrevVz = 0;
    public int strafeStreak = 0;

    // --- chat fragments ---
    public record ChatFragment(long time, String text) {}

    public final Deque<ChatFragment> chatFragments = new ArrayDeque<>();
}
