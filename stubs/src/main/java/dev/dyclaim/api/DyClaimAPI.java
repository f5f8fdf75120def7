// Stand-in for DyClaim's static API, answered by the stand-in DyClaim plug-in.
package dev.dyclaim.api;

import java.util.Optional;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import standin.plugins.DyClaimStandIn;

public final class DyClaimAPI {
    private DyClaimAPI() { }
    public static boolean isAvailable() { return plugin() != null; }
    public static Optional<Claim> getClaimAt(Location location) {
        return plugin() == null ? Optional.empty() : plugin().claimAt(location);
    }
    private static DyClaimStandIn plugin() {
        return Bukkit.getPluginManager().getPlugin("DyClaim") instanceof DyClaimStandIn p && p.isEnabled() ? p : null;
    }
}
