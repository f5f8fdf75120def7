/*
 * Runs each teleport through a pipeline. request validates the destination, cooldown, balance and
 * claim access, then stores a Pending entry keyed by player. It optionally loads the chunk and
 * scans the destination asynchronously. begin fires a cancellable event and starts the warmup.
 * execute withdraws the price, teleports, refunds on failure, records /back and starts the
 * cooldown. Each stage checks that its Pending object is still the one stored for the player, so a
 * request that was replaced or cancelled stops at the next stage. Cooldown expiry times are kept
 * separately under "uuid:kind" keys and are not touched by cancellation.
 */
package dev.synonia.teleport;

import dev.synonia.SynoNia;
import dev.synonia.api.event.SynoNiaTeleportEvent;
import dev.synonia.claim.ClaimAccess;
import dev.synonia.economy.EconomyService;
import dev.synonia.lang.MessageService;
import dev.synonia.rank.RankRules;
import dev.synonia.scheduler.Scheduler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Coordinates cooldowns, warmup, cancellation, price and the destination safety gate. */
public class TeleportService {
    private final SynoNia plugin;
    private final MessageService messages;
    private final EconomyService economy;
    private final ClaimAccess claims;
    private final Scheduler scheduler;
    private final RankRules ranks;

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /** "uuid:kind" -> epoch millis when the cooldown ends */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public TeleportService(SynoNia plugin, MessageService messages, EconomyService economy, ClaimAccess claims,
                           Scheduler scheduler, RankRules ranks) {
        this.plugin = plugin;
        this.messages = messages;
        this.economy = economy;
        this.claims = claims;
        this.scheduler = scheduler;
        this.ranks = ranks;
    }

    /**
     * Begins a teleport for {@code player} to {@code destination}, replacing any pending one.
     * Cooldown and balance are checked immediately; a chunk-loaded safety scan runs before the
     * warmup starts unless {@code force} is set or the safety check is disabled in the config.
     *
     * @param name         the target's name, for messages
     * @param destination  where to go; {@code null}/worldless is rejected
     * @param forceCommand shown in "unsafe" messages so the player can finish it deliberately
     * @param force        skip the safety scan
     */
    public void request(Player player, TeleportKind kind, String name, Location destination,
                        String forceCommand, boolean force) {
        // Only HOME requests are scoped to a claim, owned by the requesting player. Other kinds
        // pass null and skip the claim check.
        request(player, kind, name, destination, forceCommand, force,
                kind == TeleportKind.HOME ? player.getUniqueId() : null);
    }

    /**
     * As {@link #request(Player, TeleportKind, String, Location, String, boolean)} but against a
     * claim owned by {@code claimOwner} ({@code null} when not claim-scoped).
     */
    public void request(Player player, TeleportKind kind, String name, Location destination,
                        String forceCommand, boolean force, UUID claimOwner) {
        // This runs before any validation, so even a request rejected below drops the earlier
        // pending one.
        cancelSilently(player); // a new teleport always replaces the old one

        Map<String, String> values = values(name);
        if (destination == null || destination.getWorld() == null) {
            messages.send(player, "teleport.world-missing", values);
            return;
        }

        long remaining = cooldownRemaining(player, kind);
        if (remaining > 0) {
            values.put("{time}", formatTime(player, remaining));
            messages.send(player, "teleport.cooldown", values);
            return;
        }

        // Here the balance is only checked, not charged. The withdrawal happens in execute after
        // the warmup, where a failed withdrawal is reported with the same message.
        double price = economy.price(player, kind.action());
        if (price > 0 && !economy.has(player, price)) {
            values.put("{cost}", economy.format(price));
            messages.send(player, "teleport.not-enough-money", values);
            return;
        }

        // the destination claim must allow this player
        if (claimOwner != null) {
            // A player's own claim is checked with canUse. Otherwise access is checked on behalf
            // of claimOwner.
            ClaimAccess.Result access = claimOwner.equals(player.getUniqueId())
                    ? claims.canUse(player, destination)
                    : claims.canUseAs(claimOwner, player, destination);
            if (access == ClaimAccess.Result.DENIED) {
                messages.send(player, "teleport.claim-denied", values);
                return;
            }
            if (access == ClaimAccess.Result.UNAVAILABLE) {
                messages.send(player, "teleport.claim-unavailable", values);
                return;
            }
        }

        // The destination is cloned so the stored target cannot move if the caller later mutates
        // its Location. This Pending instance is the identity token that every later stage
        // compares against.
        Pending request = new Pending(kind, name, destination.clone(), price);
        pending.put(player.getUniqueId(), request);

        boolean checkSafety = !force && plugin.getConfig().getBoolean("safety.enabled", true);
        if (!checkSafety) {
            begin(player, request);
            return;
        }

        // Negative configured values are clamped to 0.
        int maxFall = Math.max(0, plugin.getConfig().getInt("safety.max-fall", 3));
        // The chunk is loaded first, then the check runs through the scheduler at the destination,
        // and the outcome is handled back in the player's scheduler context.
        scheduler.loadChunk(destination)
                .thenCompose(loaded -> scheduler.supplyAt(destination, () -> SafetyCheck.check(destination, maxFall)))
                .whenComplete((result, failure) -> scheduler.run(player, () -> {
                    // This is a reference comparison. A newer request or a cancel replaces or
                    // removes the entry, and then this stale result is dropped.
                    if (pending.get(player.getUniqueId()) != request) {
                        return; // cancelled or superseded while the scan ran
                    }
                    if (failure != null) {
                        plugin.getLogger().warning("Destination check failed: " + failure);
                        pending.remove(player.getUniqueId(), request);
                        messages.send(player, "teleport.failed", values);
                        return;
                    }
                    if (result != SafetyCheck.Result.SAFE) {
                        pending.remove(player.getUniqueId(), request);
                        // The message key is built from the result's enum name lowercased, so each
                        // non-safe result has its own message.
                        messages.send(player, "teleport.unsafe-" + result.name().toLowerCase(Locale.ROOT), values);
                        if (forceCommand != null) {
                            values.put("{command}", forceCommand);
                            messages.send(player, "teleport.unsafe-hint", values);
                        }
                        return;
                    }
                    begin(player, request);
                }));
    }

    /** Teleports right away, without cooldown, price, safety or warmup checks. */
    public void teleportNow(Player player, Location destination) {
        scheduler.teleport(player, destination);
    }

    private void begin(Player player, Pending request) {
        // The player may have left during the asynchronous scan. remove(key, value) drops only
        // this request, never a newer one.
        if (!player.isOnline()) {
            pending.remove(player.getUniqueId(), request);
            return;
        }
        SynoNiaTeleportEvent event = new SynoNiaTeleportEvent(player, request.kind, request.name, request.destination);
        plugin.getServer().getPluginManager().callEvent(event);
        // A listener that cancels the event ends the request without a message from this service.
        if (event.isCancelled()) {
            pending.remove(player.getUniqueId(), request);
            return;
        }

        // The bypass permission skips the warmup. A configured 0 or negative value also teleports
        // immediately.
        int seconds = player.hasPermission("synonia.bypass.warmup")
                ? 0 : Math.max(0, plugin.getConfig().getInt("warmup.seconds", 3));
        if (seconds == 0) {
            execute(player, request);
            return;
        }

        // start is set only when a warmup actually begins, so hasPending is false during the
        // safety scan and for zero-second warmups.
        request.start = player.getLocation().clone();
        Map<String, String> values = values(request.name);
        values.put("{seconds}", String.valueOf(seconds));
        messages.send(player, "teleport.warmup", values);
        sound(player, "warmup");

        request.task = scheduler.runLater(player, () -> {
            if (pending.get(player.getUniqueId()) == request) {
                execute(player, request);
            }
        }, seconds * 20L);
    }

    private void execute(Player player, Pending request) {
        // The conditional remove succeeds only while this request is current, so a request
        // executes at most once and cancelled ones do nothing.
        if (!pending.remove(player.getUniqueId(), request) || !player.isOnline()) {
            return;
        }
        Map<String, String> values = values(request.name);

        // A null result means nothing was withdrawn. The teleport is abandoned, and no cooldown is
        // started.
        EconomyService.Withdrawal payment = economy.withdraw(player, request.price);
        if (payment == null) {
            values.put("{cost}", economy.format(request.price));
            messages.send(player, "teleport.not-enough-money", values);
            return;
        }

        // The position is captured before teleporting, because after the move getLocation would
        // return the destination.
        Location from = player.getLocation().clone(); // /back source, before the move
        scheduler.teleport(player, request.destination).whenComplete((success, failure) -> scheduler.run(player, () -> {
            // An exception, a false result or a null result all count as failure, and each one
            // refunds the withdrawal.
            if (failure != null || !Boolean.TRUE.equals(success)) {
                payment.refund();
                messages.send(player, "teleport.failed", values);
                sound(player, "failed");
                return;
            }
            if (plugin.back() != null) {
                plugin.back().teleported(player, from, request.destination);
            }
            // The cooldown starts only after a successful teleport, so failed or refunded attempts
            // can be retried immediately.
            startCooldown(player, request.kind);
            messages.send(player, "teleport.success-" + request.kind.key(), values);
            // The charged message appears only when money was actually taken.
            if (payment.amount() > 0) {
                values.put("{cost}", economy.format(payment.amount()));
                messages.send(player, "teleport.charged", values);
            }
            sound(player, "success");
        }));
    }

    /** Whether this player has a teleport waiting out its warmup. */
    public boolean hasPending(Player player) {
        Pending request = pending.get(player.getUniqueId());
        // A request still in its safety scan has no start yet and does not count as warming up.
        return request != null && request.start != null;
    }

    /** Where a warming player stood when they started, or {@code null}. */
    public Location pendingStart(Player player) {
        Pending request = pending.get(player.getUniqueId());
        return request == null ? null : request.start;
    }

    /** Cancels a pending warmup and tells the player why. */
    public void cancel(Player player, String reason) {
        // remove both reads and clears the entry, so a concurrent scan or warmup callback later
        // fails its identity check.
        Pending request = pending.remove(player.getUniqueId());
        if (request == null) {
            return;
        }
        if (request.task != null) {
            request.task.cancel();
        }
        messages.send(player, "teleport.cancel-" + reason, values(request.name));
        sound(player, "cancel");
    }

    /** Drops a pending teleport without any message. */
    public void cancelSilently(Player player) {
        Pending request = pending.remove(player.getUniqueId());
        if (request != null && request.task != null) {
            request.task.cancel();
        }
    }

    /**
     * This drops every pending teleport and its scheduled task without messages. Cooldowns are
     * left in place.
     */
    public void cancelAll() {
        pending.values().forEach(request -> {
            if (request.task != null) {
                request.task.cancel();
            }
        });
        pending.clear();
    }

    /** Seconds left on this player's cooldown for this kind, 0 when ready (bypasses are ready). */
    public long cooldownRemaining(Player player, TeleportKind kind) {
        if (player.hasPermission("synonia.bypass.cooldown")) {
            return 0;
        }
        String key = player.getUniqueId() + ":" + kind.key();
        long expiresAt = cooldowns.getOrDefault(key, 0L);
        // The remainder is rounded up to whole seconds. 1500 ms left gives (1500+999)/1000 = 2,
        // and 1 ms gives 1. Expired or missing entries produce zero or a negative value, which is
        // clamped to 0.
        return Math.max(0, (expiresAt - System.currentTimeMillis() + 999L) / 1000L);
    }

    private void startCooldown(Player player, TeleportKind kind) {
        int configured = Math.max(0, plugin.getConfig().getInt("cooldown." + kind.key(), 0));
        // The rank rules get the configured value and may change it. A result of 0 or less records
        // no cooldown.
        int seconds = ranks.cooldownSeconds(player, configured);
        if (seconds <= 0) {
            return;
        }
        // Multiplying by 1000L keeps the arithmetic in long, so large second counts do not
        // overflow int.
        cooldowns.put(player.getUniqueId() + ":" + kind.key(), System.currentTimeMillis() + seconds * 1000L);
    }

    public void clearCooldowns() {
        cooldowns.clear();
    }

    /** Remaining time as a localized hours, minutes or seconds message. */
    public String formatTime(CommandSender sender, long seconds) {
        // The largest non-zero unit picks the message key. 3725 seconds gives 1, 2 and 5 and uses
        // time.hours. 125 gives 0, 2 and 5 and uses time.minutes.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long rest = seconds % 60;
        Map<String, String> values = Map.of(
                "{hours}", String.valueOf(hours),
                "{minutes}", String.valueOf(minutes),
                "{seconds}", String.valueOf(rest));
        if (hours > 0) {
            return messages.get(sender, "time.hours", values);
        }
        if (minutes > 0) {
            return messages.get(sender, "time.minutes", values);
        }
        return messages.get(sender, "time.seconds", values);
    }

    private void sound(Player player, String event) {
        if (!plugin.getConfig().getBoolean("feedback.sounds.enabled", true)) {
            return;
        }
        // A missing or blank name turns off the sound for that one event.
        String name = plugin.getConfig().getString("feedback.sounds." + event, "");
        if (name == null || name.isBlank()) {
            return;
        }
        try {
            player.playSound(player.getLocation(), name.toLowerCase(Locale.ROOT),
                    (float) plugin.getConfig().getDouble("feedback.sounds.volume", 1.0),
                    (float) plugin.getConfig().getDouble("feedback.sounds.pitch", 1.0));
        } catch (RuntimeException ignored) {
            // an unknown sound name in the config must never break a teleport
        }
    }

    private static Map<String, String> values(String name) {
        // The map is mutable because callers add placeholders such as {cost} or {time} after
        // creating it. A null name becomes an empty string.
        Map<String, String> values = new HashMap<>();
        values.put("{name}", name == null ? "" : name);
        return values;
    }

    /**
     * Per-player teleport state is passed between stages and compared by identity. start and task
     * are volatile because begin writes them while other threads may read them through hasPending,
     * pendingStart or the cancel methods.
     */
    private static final class Pending {
        final TeleportKind kind;
        final String name;
        final Location destination;
        final double price;
        volatile Location start;
        volatile Scheduler.Task task;

        Pending(TeleportKind kind, String name, Location destination, double price) {
            this.kind = kind;
            this.name = name;
            this.destination = destination;
            this.price = price;
        }
    }
}
