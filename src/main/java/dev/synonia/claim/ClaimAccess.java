package dev.synonia.claim;

import dev.synonia.SynoNia;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Optional DyClaim integration, resolved strictly by reflection so SynoNia runs wherever DyClaim is absent,
 * disabled, or lacks a public API. A missing API is not fatal: SynoNia keeps working, but claims are
 * deliberately not consulted until a DyClaim version that exposes one is installed.
 */
public class ClaimAccess {

    /** Outcome of a claim check. */
    public enum Result { ALLOWED, DENIED, UNAVAILABLE }

    private final SynoNia plugin;
    /**
     * Set once the missing-API warning has been logged, so it appears a single time per instance.
     * It is volatile so a write on one thread is visible to checks on others.
     */
    private volatile boolean warnedMissingApi;

    public ClaimAccess(SynoNia plugin) {
        this.plugin = plugin;
    }

    /** Is it allowed to set a home at this location for this player? */
    public Result canSet(Player player, Location location) {
        return check(player, location, plugin.getConfig().getString("dyclaim.set-right", "build"));
    }

    /** Is it allowed to use (teleport to) a home at this location? */
    public Result canUse(Player player, Location location) {
        return check(player, location, plugin.getConfig().getString("dyclaim.use-right", "teleport"));
    }

    /** Is it allowed for {@code owner}'s home at this location to be used by {@code visitor} (cross-player)? */
    public Result canUseAs(UUID owner, Player visitor, Location location) {
        // The bypass is tested on the visitor, but the claim right is then checked for the owner's
        // UUID, not the visitor's.
        if (visitor.hasPermission("synonia.bypass.claims")) return Result.ALLOWED;
        return check(owner, location, plugin.getConfig().getString("dyclaim.use-right", "teleport"));
    }

    Result check(Player player, Location location, String right) {
        if (player.hasPermission("synonia.bypass.claims")) return Result.ALLOWED;
        return check(player.getUniqueId(), location, right);
    }

    /** Core check against a subject UUID — used for owner lookups ({@code canUseAs}) and delegated from {@link #check(Player, Location, String)}. */
    Result check(UUID subject, Location location, String right) {
        // With claims switched off in config, DyClaim is never looked up.
        if (!plugin.getConfig().getBoolean("dyclaim.enabled", true)) return Result.ALLOWED;
        Plugin dyClaim = plugin.getServer().getPluginManager().getPlugin("DyClaim");
        if (dyClaim == null) return Result.ALLOWED; // no DyClaim: nothing to check
        // Installed but disabled gives UNAVAILABLE, unlike an absent plugin, which gives ALLOWED.
        if (!dyClaim.isEnabled()) return Result.UNAVAILABLE;

        try {
            // loaded from the DyClaim plugin's own class loader: the API lives there, not on SynoNia's.
            Class<?> api = Class.forName("dev.dyclaim.api.DyClaimAPI", true, dyClaim.getClass().getClassLoader());
            // Only an exact Boolean.TRUE counts as available. A null or non-Boolean return gives
            // UNAVAILABLE.
            if (!Boolean.TRUE.equals(api.getMethod("isAvailable").invoke(null))) return Result.UNAVAILABLE;

            Object found = api.getMethod("getClaimAt", Location.class).invoke(null, location);
            // A null or non-Optional result gives UNAVAILABLE rather than failing a cast.
            if (!(found instanceof Optional<?> optional)) return Result.UNAVAILABLE;
            if (optional.isEmpty()) return Result.ALLOWED; // wilderness: unclaimed

            Class<?> claim = Class.forName("dev.dyclaim.api.Claim", true, dyClaim.getClass().getClassLoader());
            Method allows = claim.getMethod("allows", UUID.class, String.class);
            Object answer = allows.invoke(optional.get(), subject, right);
            if (answer instanceof Boolean granted) {
                return granted ? Result.ALLOWED : Result.DENIED;
            }
            return Result.UNAVAILABLE;
        } catch (ClassNotFoundException | NoSuchMethodException missingApi) {
            if (!warnedMissingApi) {
                warnedMissingApi = true;
                plugin.getLogger().warning("This DyClaim version has no public API; update DyClaim to 1.1.0 or later for claim checks. Homes are not checked against claims until then.");
            }
            return Result.ALLOWED;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // a failing DyClaim must never crash a /sethome or /home.
            plugin.getLogger().warning("DyClaim could not answer a claim check: " + failure);
            return Result.UNAVAILABLE;
        }
    }
}
