/*
 * Keeps the per-player state that detection code reads and updates. It holds a violation level per
 * check with a capped history of flags, plus bounded rolling buffers of ping, speed, hits,
 * rotations, move timestamps and block timestamps. Averages, rates and spreads are computed from
 * those buffers when asked. Each record method drops the oldest sample once its buffer is full and
 * then appends, so derived values reflect only the most recent window. The violation map, history
 * list and flag counter use concurrent or synchronized types, while the ArrayDeque buffers and the
 * scalar fields written through setters are plain.
 */
package dev.sentinel.models;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;

/**
 * Complete data model for a monitored player.
 */
public class PlayerProfile {

    // ── Identity ──────────────────────────────────────────────────────────
    private final UUID   uuid;
    private final String name;

    // ── Violations ────────────────────────────────────────────────────────
    private final Map<String, Double>  violations = new ConcurrentHashMap<>();
    /**
     * Trimmed from the front in addViolation, so it holds at most the newest MAX_HISTORY entries
     * in insertion order.
     */
    private final List<ViolationEntry> history    = Collections.synchronizedList(new ArrayList<>());
    private static final int MAX_HISTORY = 300;

    // ── Ping ─────────────────────────────────────────────────────────────
    private final Deque<Integer> pingHistory = new ArrayDeque<>(20);
    /**
     * Recomputed on every recordPing so that getPing and getPingLeniency read a stored value
     * instead of averaging the buffer each time.
     */
    private int cachedPing = 0;

    // ── Position / movement ───────────────────────────────────────────────
    private Location lastLocation;
    private Location lastGroundLocation;
    private int   airTicks           = 0;
    private int   groundTicks        = 0;
    private boolean onGround         = true;
    private double  lastDeltaY       = 0;
    private double  lastHorizSpeed   = 0;
    private long    lastJumpTime     = 0;
    private long    lastTeleportTime = 0;
    private int     stepCount        = 0;
    private int     liquidTicks      = 0;
    private int     climbTicks       = 0;
    private int     vehicleTicks     = 0;
    private boolean gliding          = false;
    private boolean swimming         = false;
    private boolean inVehicle        = false;

    // Rolling speed buffer (last 20 samples)
    private final Deque<Double> speedSamples  = new ArrayDeque<>(20);
    // Rolling movement timestamp buffer for TPS calculation (last 400 entries, so Timer's 8 s
    // window fits at up to 50 moves a second)
    private final Deque<Long>   moveTimestamps = new ArrayDeque<>(400);

    // ── Combat ────────────────────────────────────────────────────────────
    private final Deque<Long>    hitTimestamps  = new ArrayDeque<>(60);
    /**
     * Each element is a two-slot array holding {yaw, pitch}; index 0 is read for yaw and index 1
     * for pitch.
     */
    private final Deque<float[]> rotSamples     = new ArrayDeque<>(30);
    private UUID  lastTargetUUID     = null;
    private long  lastAttackTime     = 0;
    private int   multiTargetHits    = 0;
    private double receivedKbX       = 0;
    private double receivedKbZ       = 0;
    private long   lastKbTime        = 0;
    private double lastKbTakenX      = 0;
    private double lastKbTakenZ      = 0;
    private long   lastCritTime      = 0;
    private int    critStreak        = 0;
    private long   lastHoverTime     = 0;
    private long   lastHoverAttack   = 0;

    // ── World ─────────────────────────────────────────────────────────────
    private final Deque<Long> blockBreakTimestamps = new ArrayDeque<>(20);
    private final Deque<Long> blockPlaceTimestamps = new ArrayDeque<>(20);
    private long lastBreakTime  = 0;
    private long lastPlaceTime  = 0;
    private int  nukerCount     = 0;
    private int  scaffoldCount  = 0;

    // ── Packets ───────────────────────────────────────────────────────────
    private long lastPacketTime = 0;
    private int  heldPackets    = 0;

    // ── Misc ──────────────────────────────────────────────────────────────
    private long gracePeriodUntil     = 0;
    private long lastRespawnTime      = 0;
    private long lastGameModeChange   = 0;
    private long setbackCooldownUntil = 0;

    // ── Stats ─────────────────────────────────────────────────────────────
    private final long   joinTime   = System.currentTimeMillis();
    /**
     * Counts every addViolation call and is lowered by none of the reset or decay methods, so it
     * keeps growing while per-check levels fall.
     */
    private final AtomicInteger totalFlags = new AtomicInteger(0);

    /**
     * joinTime is taken from the clock when the profile is constructed, through its field
     * initializer.
     */
    public PlayerProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    // ── Violation methods ─────────────────────────────────────────────────

    public double addViolation(String check, String detail, double amount) {
        // merge inserts amount as the first value or adds it to the existing level; for example,
        // 2.0 followed by 1.5 gives 3.5. The entry stores this cumulative level rather than the
        // increment.
        double newVl = violations.merge(check, amount, Double::sum);
        history.add(new ViolationEntry(check, detail, newVl, System.currentTimeMillis()));
        // Exactly one entry is added per call, so one removal of the head is enough to hold the
        // list at 300; removing index 0 shifts every remaining element down.
        if (history.size() > MAX_HISTORY) history.remove(0);
        totalFlags.incrementAndGet();
        return newVl;
    }

    public void resetViolation(String check)    { violations.remove(check); }
    public void resetAllViolations()            { violations.clear(); }
    /**
     * Scales every level by factor and clamps it at zero, then drops levels under 0.01 so they
     * disappear instead of shrinking forever. For example, with factor 0.9 a level of 0.011
     * becomes 0.0099 and is removed. A zero or negative factor clears every check.
     */
    public void decayViolations(double factor)  {
        violations.replaceAll((k, v) -> Math.max(0, v * factor));
        violations.values().removeIf(v -> v < 0.01);
    }

    /**
     * A check that was never flagged, or was reset or decayed away, reads as 0.0.
     */
    public double getVL(String check) {
        return violations.getOrDefault(check, 0.0);
    }

    public double getTotalVL() {
        return violations.values().stream().mapToDouble(Double::doubleValue).sum();
    }

    /**
     * Both return read-only views of the live collections, so later flags, resets and decay show
     * through them.
     */
    public Map<String, Double> getAllVL()    { return Collections.unmodifiableMap(violations); }
    public List<ViolationEntry> getHistory() { return Collections.unmodifiableList(history); }

    // ── Ping ──────────────────────────────────────────────────────────────

    public void recordPing(int ping) {
        // Keeps the 20 newest samples, and the int cast truncates the average; samples of 50 and
        // 75 give 62.5, stored as 62.
        if (pingHistory.size() >= 20) pingHistory.pollFirst();
        pingHistory.addLast(ping);
        cachedPing = (int) pingHistory.stream().mapToInt(Integer::intValue).average().orElse(0);
    }

    public int getPing()              { return cachedPing; }
    /**
     * Grows linearly with average ping and is capped: 100 ms gives 0.5, 200 ms gives 1.0, and 300
     * ms or more gives 1.5.
     */
    public double getPingLeniency()   { return Math.min(1.5, cachedPing / 200.0); }

    // ── Speed ─────────────────────────────────────────────────────────────

    public void recordSpeed(double speed) {
        if (speedSamples.size() >= 20) speedSamples.pollFirst();
        speedSamples.addLast(speed);
        // lastHorizSpeed is written both here and by setLastHorizSpeed; whichever runs last wins.
        lastHorizSpeed = speed;
    }

    public double getAverageSpeed() {
        // With no samples recorded, the average speed is 0.
        if (speedSamples.isEmpty()) return 0;
        return speedSamples.stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }

    // ── CPS ───────────────────────────────────────────────────────────────

    public void recordHit() {
        long now = System.currentTimeMillis();
        // With at most 60 buffered hits, getCPS can report no more than 60.
        if (hitTimestamps.size() >= 60) hitTimestamps.pollFirst();
        hitTimestamps.addLast(now);
        lastAttackTime = now;
    }

    public double getCPS() {
        long now = System.currentTimeMillis();
        // Counts the buffered hits no older than one second at query time; hits at now-1200,
        // now-800 and now-100 give 2. The value falls as time passes even without new hits.
        return hitTimestamps.stream().filter(t -> now - t <= 1_000).count();
    }

    /**
     * Returns the standard deviation, in milliseconds, of the gaps between consecutive buffered
     * hits. Fewer than 5 hits gives Double.MAX_VALUE instead of 0. Gaps of 90, 110, 90 and 110
     * give a mean of 100, a variance of 100 and a result of 10; perfectly even gaps give 0.
     */
    public double getClickVariance() {
        List<Long> ts = new ArrayList<>(hitTimestamps);
        if (ts.size() < 5) return Double.MAX_VALUE;
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < ts.size(); i++) intervals.add(ts.get(i) - ts.get(i - 1));
        double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
        double var  = intervals.stream().mapToDouble(v -> Math.pow(v - mean, 2)).average().orElse(0);
        return Math.sqrt(var);
    }

    // ── Rotation ─────────────────────────────────────────────────────────

    public void recordRotation(float yaw, float pitch) {
        if (rotSamples.size() >= 30) rotSamples.pollFirst();
        rotSamples.addLast(new float[]{yaw, pitch});
    }

    /**
     * Returns the population variance of the absolute yaw change between consecutive samples.
     * Unlike getClickVariance, no square root is taken. Yaw values are compared as stored, with no
     * wrapping, so a move from 350 to 10 counts as 340. Fewer than 5 samples gives
     * Double.MAX_VALUE.
     */
    public double getYawVariance() {
        List<float[]> s = new ArrayList<>(rotSamples);
        if (s.size() < 5) return Double.MAX_VALUE;
        List<Double> deltas = new ArrayList<>();
        for (int i = 1; i < s.size(); i++) deltas.add((double) Math.abs(s.get(i)[0] - s.get(i - 1)[0]));
        double mean = deltas.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        return deltas.stream().mapToDouble(v -> Math.pow(v - mean, 2)).average().orElse(0);
    }

    /**
     * Both return 0 when no rotation has been recorded yet.
     */
    public float getLastYaw()   { return rotSamples.isEmpty() ? 0 : rotSamples.peekLast()[0]; }
    public float getLastPitch() { return rotSamples.isEmpty() ? 0 : rotSamples.peekLast()[1]; }

    // ── Timer / TPS ───────────────────────────────────────────────────────

    public void recordMoveTimestamp() {
        // Capped at 400 timestamps; once full, each new move pushes out the oldest one.
        if (moveTimestamps.size() >= 400) moveTimestamps.pollFirst();
        moveTimestamps.addLast(System.currentTimeMillis());
    }

    /**
     * Computes the number of intervals divided by the span in seconds; 21 timestamps spread over
     * 1000 ms give 20.0. Fewer than 10 samples, or a zero span from identical timestamps, returns
     * 20.0.
     */
    public double getMoveTPS() {
        List<Long> ts = new ArrayList<>(moveTimestamps);
        if (ts.size() < 10) return 20.0;
        long span = ts.get(ts.size() - 1) - ts.get(0);
        if (span <= 0) return 20.0;
        return (ts.size() - 1) * 1000.0 / span;
    }

    /** How long (seconds) the current movement window covers. */
    public double getMoveWindowSeconds() {
        // Measures from the oldest to the newest buffered timestamp, so once the buffer is full
        // the window covers the last 400 moves. Fewer than two samples gives 0.0.
        List<Long> ts = new ArrayList<>(moveTimestamps);
        if (ts.size() < 2) return 0.0;
        long span = ts.get(ts.size() - 1) - ts.get(0);
        return span / 1000.0;
    }

    // ── World ─────────────────────────────────────────────────────────────

    public void recordBlockBreak() {
        // The timestamp and lastBreakTime share one clock read, so they always agree.
        long now = System.currentTimeMillis();
        if (blockBreakTimestamps.size() >= 20) blockBreakTimestamps.pollFirst();
        blockBreakTimestamps.addLast(now);
        lastBreakTime = now;
    }

    public void recordBlockPlace() {
        long now = System.currentTimeMillis();
        if (blockPlaceTimestamps.size() >= 20) blockPlaceTimestamps.pollFirst();
        blockPlaceTimestamps.addLast(now);
        lastPlaceTime = now;
    }

    public double getBreaksPerSecond() {
        long now = System.currentTimeMillis();
        // Each rate counts only timestamps within the last second of a buffer that holds 20, so
        // neither can exceed 20.
        return blockBreakTimestamps.stream().filter(t -> now - t <= 1_000).count();
    }

    public double getPlacesPerSecond() {
        long now = System.currentTimeMillis();
        return blockPlaceTimestamps.stream().filter(t -> now - t <= 1_000).count();
    }

    // ── Grace / cooldown ─────────────────────────────────────────────────

    public void setGrace(long ms)         { gracePeriodUntil = System.currentTimeMillis() + ms; }
    /**
     * gracePeriodUntil starts at 0, so a new profile is not in grace until setGrace or extendGrace
     * is called.
     */
    public boolean isInGrace()            { return System.currentTimeMillis() < gracePeriodUntil; }
    /**
     * Never shortens an existing grace period: if grace ends in 5 s, extendGrace(2000) leaves it
     * unchanged. setGrace, by contrast, overwrites the deadline outright.
     */
    public void extendGrace(long ms)      { gracePeriodUntil = Math.max(gracePeriodUntil, System.currentTimeMillis() + ms); }
    /**
     * The setback cooldown uses the same deadline pattern as grace, but it has no extend form, so
     * each set replaces the previous end.
     */
    public boolean isSetbackCooldown()    { return System.currentTimeMillis() < setbackCooldownUntil; }
    public void setSetbackCooldown(long ms) { setbackCooldownUntil = System.currentTimeMillis() + ms; }

    // ── Getters / Setters ─────────────────────────────────────────────────

    public UUID   getUuid()  { return uuid; }
    public String getName()  { return name; }
    public long   getJoinTime()   { return joinTime; }
    /**
     * Reads the atomic flag counter; unlike getTotalVL, it is unaffected by decay or resets.
     */
    public int    getTotalFlags() { return totalFlags.get(); }

    public Location getLastLocation()           { return lastLocation; }
    public void     setLastLocation(Location l) { this.lastLocation = l; }

    public Location getLastGroundLocation()           { return lastGroundLocation; }
    public void     setLastGroundLocation(Location l) { this.lastGroundLocation = l; }

    public int     getAirTicks()             { return airTicks; }
    public void    setAirTicks(int t)        { this.airTicks = t; }
    public int     getGroundTicks()          { return groundTicks; }
    public void    setGroundTicks(int t)     { this.groundTicks = t; }
    public boolean isOnGround()              { return onGround; }
    public void    setOnGround(boolean b)    { this.onGround = b; }
    public double  getLastDeltaY()           { return lastDeltaY; }
    public void    setLastDeltaY(double d)   { this.lastDeltaY = d; }
    public double  getLastHorizSpeed()       { return lastHorizSpeed; }
    public void    setLastHorizSpeed(double s) { this.lastHorizSpeed = s; }
    public long    getLastJumpTime()         { return lastJumpTime; }
    public void    setLastJumpTime(long t)   { this.lastJumpTime = t; }
    public long    getLastTeleportTime()     { return lastTeleportTime; }
    public void    setLastTeleportTime(long t) { this.lastTeleportTime = t; }
    public int     getStepCount()            { return stepCount; }
    public void    setStepCount(int c)       { this.stepCount = c; }
    public int     getLiquidTicks()          { return liquidTicks; }
    public void    setLiquidTicks(int t)     { this.liquidTicks = t; }
    public int     getClimbTicks()           { return climbTicks; }
    public void    setClimbTicks(int t)      { this.climbTicks = t; }
    public int     getVehicleTicks()         { return vehicleTicks; }
    public void    setVehicleTicks(int t)    { this.vehicleTicks = t; }
    public boolean isGliding()               { return gliding; }
    public void    setGliding(boolean b)     { this.gliding = b; }
    public boolean isSwimming()              { return swimming; }
    public void    setSwimming(boolean b)    { this.swimming = b; }
    public boolean isInVehicle()             { return inVehicle; }
    public void    setInVehicle(boolean b)   { this.inVehicle = b; }

    public double  getReceivedKbX()            { return receivedKbX; }
    public void    setReceivedKbX(double d)    { this.receivedKbX = d; }
    public double  getReceivedKbZ()            { return receivedKbZ; }
    public void    setReceivedKbZ(double d)    { this.receivedKbZ = d; }
    public long    getLastKbTime()             { return lastKbTime; }
    public void    setLastKbTime(long t)       { this.lastKbTime = t; }
    public double  getLastKbTakenX()           { return lastKbTakenX; }
    public void    setLastKbTakenX(double d)   { this.lastKbTakenX = d; }
    public double  getLastKbTakenZ()           { return lastKbTakenZ; }
    public void    setLastKbTakenZ(double d)   { this.lastKbTakenZ = d; }
    public long    getLastCritTime()           { return lastCritTime; }
    public void    setLastCritTime(long t)     { this.lastCritTime = t; }
    public int     getCritStreak()             { return critStreak; }
    public void    setCritStreak(int c)        { this.critStreak = c; }
    /**
     * lastAttackTime has no setter and is written only by recordHit.
     */
    public long    getLastAttackTime()         { return lastAttackTime; }
    public UUID    getLastTargetUUID()         { return lastTargetUUID; }
    public void    setLastTargetUUID(UUID u)   { this.lastTargetUUID = u; }
    public int     getMultiTargetHits()        { return multiTargetHits; }
    public void    setMultiTargetHits(int c)   { this.multiTargetHits = c; }
    public long    getLastHoverTime()          { return lastHoverTime; }
    public void    setLastHoverTime(long t)    { this.lastHoverTime = t; }
    public long    getLastHoverAttack()        { return lastHoverAttack; }
    public void    setLastHoverAttack(long t)  { this.lastHoverAttack = t; }

    /**
     * Neither of these has a setter; they change only through recordBlockBreak and
     * recordBlockPlace.
     */
    public long    getLastBreakTime()          { return lastBreakTime; }
    public long    getLastPlaceTime()          { return lastPlaceTime; }
    public int     getNukerCount()             { return nukerCount; }
    public void    setNukerCount(int c)        { this.nukerCount = c; }
    public int     getScaffoldCount()          { return scaffoldCount; }
    public void    setScaffoldCount(int c)     { this.scaffoldCount = c; }

    public long    getLastPacketTime()         { return lastPacketTime; }
    public void    setLastPacketTime(long t)   { this.lastPacketTime = t; }
    public int     getHeldPackets()            { return heldPackets; }
    public void    setHeldPackets(int c)       { this.heldPackets = c; }

    public long    getLastRespawnTime()        { return lastRespawnTime; }
    public void    setLastRespawnTime(long t)  { this.lastRespawnTime = t; }
    public long    getLastGameModeChange()     { return lastGameModeChange; }
    public void    setLastGameModeChange(long t) { this.lastGameModeChange = t; }

    // ── ViolationEntry ────────────────────────────────────────────────────

    public static final class ViolationEntry {
        /**
         * One immutable history record; vl is the cumulative level for the check right after the
         * flag, and timestamp is the clock in milliseconds when it was added.
         */
        public final String check;
        public final String detail;
        public final double vl;
        public final long   timestamp;
        public ViolationEntry(String check, String detail, double vl, long ts) {
            this.check = check; this.detail = detail; this.vl = vl; this.timestamp = ts;
        }
        /**
         * These accessors return the same values as the public fields.
         */
        public String check()     { return check; }
        public String detail()    { return detail; }
        public double vl()        { return vl; }
        public long timestamp()   { return timestamp; }
    }
}
