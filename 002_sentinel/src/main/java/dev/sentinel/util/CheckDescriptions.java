/*
 * Maps check ids to one-sentence, player-readable explanations of what each check looks for. The
 * explanations are kept in one immutable map that is built when the class is first loaded. Lookups
 * go through a single static method that matches the id exactly, and callers that display a check
 * either show its explanation or handle the absent case themselves. The class holds no mutable
 * state, so concurrent reads need no locking. Ids that share a prefix, such as the lettered
 * variants of one check, are separate keys with their own text and are never looked up by prefix.
 */
package dev.sentinel.util;

import java.util.Map;

/**
 * Static, human-readable description for each check, keyed by the check's id
 * (exact match). Unknown ids simply have no description.
 */
public final class CheckDescriptions {

    /**
     * Map.ofEntries builds an unmodifiable map during class initialization. A repeated key, or a
     * null key or value, throws at that point, so the error surfaces on first use of the class
     * instead of one entry silently overwriting another; each id must therefore appear once. Keys
     * are lowercase and hyphenated, for example reach-a or crash-protect, and matching is
     * case-sensitive, so Reach-A finds nothing. This map's iteration order is unspecified, so the
     * category comments only group entries for readers. Calling put or remove on DESC throws
     * UnsupportedOperationException, so new text must be added as an entry here.
     */
    private static final Map<String, String> DESC = Map.ofEntries(
            // ---- Combat ----
            Map.entry("reach-a",          "Hitting from further away than a vanilla player's arm can reach."),
            Map.entry("killaura-a",       "Attacking while dead, asleep, or mid-bite — states a real player can't attack from."),
            Map.entry("killaura-b",       "Landing hits on a target far outside where the player was actually looking."),
            Map.entry("killaura-c",       "Hitting 3+ different targets within an eighth of a second — faster than a hand can re-aim."),
            Map.entry("killaura-d",       "The attack ray from the crosshair never actually touches the target's hitbox."),
            Map.entry("autoclicker-a",    "Clicking faster, or more mechanically steady, than a human hand can."),
            Map.entry("criticals-a",      "Landing a critical hit while the server says the player never left the ground."),
            Map.entry("invalidrotation-a","Sending a look angle that's physically impossible for a real client to send."),
            Map.entry("aimsnap-a",        "A huge instant flick of the crosshair that lands right on a hit, over and over."),
            Map.entry("clickpattern-a",   "Click timing on landed hits so mechanically even it can't be a real hand."),
            Map.entry("noswing-a",        "Landing melee damage with no arm-swing animation."),
            Map.entry("autoblock-a",      "Dealing melee damage while a shield is up — vanilla won't let you do both."),
            Map.entry("crystalaura-a",    "Placing or detonating end crystals faster than a hand can aim them."),
            Map.entry("autototem-a",      "Swapping a fresh totem into the off-hand faster than humanly possible after a pop."),
            Map.entry("autopot-a",        "Throwing splash or lingering potions faster than a hand can."),
            Map.entry("autoanchor-a",     "Charging and detonating a respawn anchor faster than a hand can."),
            Map.entry("bowspam-a",        "Firing a bow faster than a full draw allows."),
            Map.entry("bowaimbot-a",      "The arrow's flight path doesn't match the direction the player was looking."),
            Map.entry("velocityv-a",      "Barely rising after knockback that should have launched the player upward."),
            Map.entry("velocity-a",       "Barely moving after a big server-applied knockback — knockback getting eaten."),
            Map.entry("mace-smash-a",     "A mace \"fall smash\" hit dealing more damage than the fall could have earned. Shadow mode."),
            Map.entry("aimgcd-a",         "Rotation that doesn't move in the tiny steps real mouse hardware produces. Shadow mode."),
            Map.entry("norotate-a",       "Hitting two different targets without the reported aim direction ever actually moving. Shadow mode."),
            Map.entry("autoeat-a",        "Eating in response to damage faster, and more consistently, than human reaction time. Shadow mode."),
            Map.entry("autoweapon-a",     "Auto-switching to a stronger weapon right before every hit lands. Off by default."),
            Map.entry("honeypot-a",       "Attacking a fully invisible decoy entity a real player has no way of seeing. Shadow mode."),
            Map.entry("automation-a",     "Mining with the camera held dead-still, tick after tick — a bot doesn't look around."),
            Map.entry("invattack-a",      "Attacking while your own inventory/container screen is open."),
            Map.entry("badpackets-b",     "An attack packet arriving with no arm-swing animation near it (triggerbot signal)."),
            Map.entry("badpackets-e",     "Attacked its own player entity — impossible for a real client to send."),
            // ---- Movement ----
            Map.entry("flight-a",         "Holding altitude in the air with nothing (elytra, ladder, etc.) to explain it."),
            Map.entry("flight-b",         "A longer, hover-style flight pattern that flight-a's per-tick check can miss."),
            Map.entry("speed-a",          "Moving on the ground or in the air faster than vanilla physics allows."),
            Map.entry("speed-b",          "Ground speed judged against your own last tick's speed instead of a fixed table. Shadow mode."),
            Map.entry("nofall-a",         "Claiming to be on the ground while the server sees clear air underneath."),
            Map.entry("jesus-a",          "Walking on top of water or lava as if it were solid ground."),
            Map.entry("step-a",           "Stepping up more than vanilla's 0.6-block limit in a single move, with no jump."),
            Map.entry("timer-a",          "Sending movement faster than a real 20-times-a-second game clock can produce."),
            Map.entry("timer-b",          "A subtler version of Timer that tracks packet timing balance instead of a raw count."),
            Map.entry("safewalk-a",       "Stopping dead exactly on a ledge's edge without ever holding sneak. Shadow mode."),
            Map.entry("entityspeed-a",    "Riding a mount faster than that specific animal is actually able to move. Shadow mode."),
            Map.entry("airjump-a",        "A fresh upward jump impulse while already airborne — only the ground can give you that."),
            Map.entry("highjump-a",       "Jumping higher than the vanilla jump arc allows."),
            Map.entry("fastfall-a",       "Falling faster than gravity and drag allow."),
            Map.entry("vclip-a",          "Moving more than a block vertically in one tick from a standing start."),
            Map.entry("phase-a",          "Moving sideways while both the feet and head are inside solid blocks."),
            Map.entry("spider-a",         "Climbing a wall with nothing (ladder, vine) to hold onto."),
            Map.entry("spider-b",         "Wall-climbing judged against vanilla's own physics instead of a fixed rule. Shadow mode."),
            Map.entry("strafe-a",         "Turning or accelerating in the air more sharply than vanilla air control allows."),
            Map.entry("omnisprint-a",     "Sprinting in a direction the player isn't actually facing — vanilla blocks this."),
            Map.entry("sprinthack-a",     "Sprinting at a hunger level too low for vanilla to allow it."),
            Map.entry("keepsprint-a",     "Still flagged as sprinting while eating, drinking or blocking — vanilla cancels sprint for these."),
            Map.entry("noslowsneak-a",    "Moving faster than sneak speed while the sneak key is held."),
            Map.entry("fastsneak-a",      "Toggling sneak on and off faster than a human can press a key."),
            Map.entry("noweb-a",          "Moving through a cobweb faster than its speed penalty should allow."),
            Map.entry("waterspeed-a",     "Swimming faster than water physics allow."),
            Map.entry("spin-a",           "The camera spinning a full turn every single tick, sustained — not a real flick."),
            Map.entry("bhop-a",           "Bunny-hopping to hold a speed above the sprint-jump ceiling. Opt-in."),
            Map.entry("autowalk-a",       "Walking in a dead-straight line with zero natural mouse drift for a long stretch. Opt-in."),
            Map.entry("antiafk-a",        "Jumping in place on a machine-perfect rhythm to dodge AFK kicks. Opt-in."),
            Map.entry("boatfly-a",        "A ridden boat or minecart holding altitude with nothing actually supporting it."),
            Map.entry("elytrafly-a",      "Gaining altitude on an elytra with no firework boost to explain it."),
            Map.entry("elytraspeed-a",    "Flying an elytra faster than a generous glide-speed ceiling."),
            Map.entry("glide-a",          "Stuck in the gliding animation with no elytra actually equipped."),
            Map.entry("riptide-a",        "Launching a Riptide trident while not in water or rain — vanilla requires one."),
            Map.entry("antivoid-a",       "Rising in height below the world's floor with no teleport to explain it."),
            Map.entry("abilities-a",      "The client set its own \"flying\" flag without the server granting flight."),
            Map.entry("badpackets-d",     "The position jumped an impossible distance in one move with no teleport."),
            // ---- World ----
            Map.entry("blockreach-a",     "Placing or breaking a block further away than vanilla's interact range allows."),
            Map.entry("occlusion-a",      "Interacting with a block or entity that a wall is actually blocking your view of."),
            Map.entry("ghostblock-a",     "Placing a block against a face that isn't solid — vanilla requires solid support."),
            Map.entry("surround-a",       "Placing blocks on multiple sides of your own feet within one or two ticks."),
            Map.entry("tower-a",          "Pillaring straight up faster than the jump cycle allows."),
            Map.entry("scaffold-a",       "Bridging under yourself while looking almost straight ahead instead of down."),
            Map.entry("scaffold-b",       "Bridging with a placement rhythm too metronome-steady to be a hand."),
            Map.entry("nuker-a",          "Breaking blocks faster, wider, or more behind-your-head than mining allows."),
            // ---- Inventory ----
            Map.entry("inventorymove-a",  "Sprinting while a menu or inventory is open — vanilla locks movement then."),
            Map.entry("illegalitems-a",   "Holding items more stacked or enchanted than survival can legitimately produce."),
            Map.entry("cheststealer-a",   "Clicking inside an open container faster than a hand can."),
            Map.entry("invcleaner-a",     "Dumping many different item types from the inventory unnaturally fast."),
            Map.entry("autoarmor-a",      "Equipping armor pieces faster than deliberate clicking allows."),
            Map.entry("fastswap-a",       "Swapping the off-hand item faster than a key-tap allows."),
            Map.entry("autotool-a",       "Switching to exactly the right tool right before every single dig, with zero variance. Opt-in."),
            // ---- Player ----
            Map.entry("autofish-a",       "Reeling in a fishing catch faster than human reaction time."),
            Map.entry("autorespawn-a",    "Respawning faster than a human can see and click the respawn screen."),
            Map.entry("fastheal-a",       "Regenerating health faster than natural saturation regen allows. Opt-in."),
            Map.entry("freecam-a",        "Repeated freeze-then-resume camera episodes — the shape a detached freecam leaves. Shadow mode."),
            Map.entry("xcarry-a",         "Keeping the crafting-grid slots loaded while attacking or mining — vanilla clears them. Shadow mode."),
            Map.entry("packetmine-a",     "Breaking a block with no announced dig start at all. Shadow mode."),
            Map.entry("bedaura-a",        "Bed-explosion combat faster than a hand can place-and-detonate. Shadow mode."),
            Map.entry("autoanvil-a",      "Dropping anvils on someone's head faster than a hand can re-aim. Shadow mode."),
            Map.entry("autotrap-a",       "Boxing in another player from multiple sides within one action. Shadow mode."),
            Map.entry("autointeract-a",   "Right-clicking entities on a rhythm too steady and fast for a held-down button. Shadow mode."),
            Map.entry("burrow-a",         "Placing a block into the space your own body occupies. Shadow mode."),
            Map.entry("autocity-a",       "Mining the block beside an opponent's feet the instant they're exposed. Shadow mode."),
            Map.entry("fastbreak-a",      "Breaking a block faster than its real mining time for your tool."),
            Map.entry("fastplace-a",      "Placing blocks faster than vanilla's placement cooldown allows."),
            Map.entry("fastuse-a",        "Finishing food, potions, etc. faster than the real use animation takes."),
            Map.entry("fastclimb-a",      "Climbing a ladder or vine faster than vanilla's climb speed."),
            Map.entry("noslow-a",         "Moving at near-full speed while eating, drinking or blocking — vanilla slows you for these."),
            Map.entry("notebot-a",        "Striking several different note blocks in the exact same tick — a chord no hand can play."),
            Map.entry("messageaura-a",    "Sending chat a fixed, inhuman number of milliseconds after every kill. Shadow mode."),
            Map.entry("longjump-a",       "A single jump covering more ground than vanilla physics can carry a player. Shadow mode."),
            Map.entry("autojump-a",       "A module jumping at every step/ledge on a fixed trigger instead of by eye. Shadow mode."),
            Map.entry("xray-a",           "Mining a suspicious fraction of ore while fully sealed off from air. Advisory only, never bans alone."),
            Map.entry("blink-a",          "A burst of movement packets right after a suspicious silence — fake lag / packet freezing."),
            // ---- Packet sanity ----
            Map.entry("badpackets-a",     "A rotation or position packet that's physically impossible for a real client to send."),
            Map.entry("badpackets-c",     "Selected a hotbar slot outside 0-8 — a real client can never do this."),
            Map.entry("crash-protect",    "An oversized or malformed packet built to crash or exploit the server."),
            Map.entry("aim-analyzer",     "Rotation that skips the tiny steps real mouse sensitivity produces. Advisory only."));

    /**
     * The private constructor keeps the class from being instantiated, so every lookup goes
     * through the static get method against the one shared map.
     */
    private CheckDescriptions() {}

    /**
     * @return the human description for {@code checkId}, or {@code null} if no
     * description has been written for it yet.
     */
    public static String get(String checkId) {
        // Returns the stored text on an exact key match, or null when the id has no entry, so
        // callers must check for null before rendering. For example, get("speed-a") yields its
        // movement text, while get("speed-c") yields null. A null checkId is not treated as an
        // unknown id: maps built by Map.ofEntries reject null lookups with a NullPointerException.
        return DESC.get(checkId);
    }
}
