/*
 * Wraps a Vault economy so callers can price an action, check a balance, withdraw and refund. The
 * provider is looked up again on reload and on each available() call, and every other method reads
 * one snapshot of it. A price of zero means free: it skips Vault and yields a Withdrawal whose
 * refund succeeds with no deposit. Provider exceptions never reach callers; they become a failed
 * result plus a log line. Uncertain withdrawals and refunds are logged as severe for manual
 * reconciliation.
 */
package dev.synonia.economy;

import dev.synonia.SynoNia;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Charges for teleport services through Vault. A withdrawal that Vault reports
 * as failed or uncertain counts as not paid, and a completed withdrawal can be
 * refunded once.
 */
public class EconomyService {

    /**
     * Each constant is lowercased into a config key; for example SETHOME reads
     * "economy.prices.sethome".
     */
    public enum Action { HOME, WARP, SPAWN, SETHOME, BACK }

    private final SynoNia plugin;
    /**
     * This field is replaced by reload and by available(). Methods copy it into a local first, so
     * a swap during a call cannot turn a checked non-null provider into null.
     */
    private volatile Economy economy;

    public EconomyService(SynoNia plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        economy = provider();
        if (enabled() && economy == null) {
            plugin.getLogger().warning(
                    "Prices are enabled, but Vault or an economy provider is missing; every action stays free.");
        }
    }

    /** Whether prices are switched on in config at all. */
    public boolean enabled() {
        return plugin.getConfig().getBoolean("economy.enabled", false);
    }

    /**
     * The price this player pays for the action; 0 when prices are off, the
     * action is free in config, the player bypasses, or no economy is available.
     */
    public double price(Player player, Action action) {
        if (!enabled() || player.hasPermission("synonia.bypass.economy")) {
            return 0D;
        }
        double amount = plugin.getConfig().getDouble(
                "economy.prices." + action.name().toLowerCase(Locale.ROOT), 0D);
        // NaN, infinite, zero and negative prices all count as free. For example, a configured -5
        // for WARP yields 0.
        if (!Double.isFinite(amount) || amount <= 0D) {
            return 0D;
        }
        // The price is tested before available(), so free actions never trigger a provider lookup.
        // For a paid action, this call also refreshes the cached economy.
        return available() ? amount : 0D;
    }

    public boolean available() {
        economy = provider();
        return economy != null;
    }

    public boolean has(Player player, double amount) {
        // Non-positive amounts pass without asking the provider. A failed query counts as "cannot
        // afford".
        if (amount <= 0D) {
            return true;
        }
        Economy provider = economy;
        try {
            return provider != null && provider.has(player, amount);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Economy balance query failed: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Takes the amount now. Fails closed: the caller must treat null as "not
     * paid". On success the returned Withdrawal can refund exactly once.
     */
    public Withdrawal withdraw(Player player, double amount) {
        if (amount <= 0D) {
            // A free withdrawal carries a null provider, so its refund returns true without any
            // deposit.
            return new Withdrawal(player, null, 0D);
        }
        Economy provider = economy;
        // The balance check goes through has(), which turns provider exceptions into false, so the
        // actual withdraw call is only made when the player is believed able to pay.
        if (provider == null || !has(player, amount)) {
            return null;
        }
        try {
            EconomyResponse response = provider.withdrawPlayer(player, amount);
            return response != null && response.transactionSuccess()
                    ? new Withdrawal(player, provider, amount) : null;
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Economy withdrawal result is uncertain for "
                    + player.getUniqueId() + "; manual reconciliation required: " + exception.getMessage());
            return null;
        }
    }

    /** The provider's own rendering of the amount, or a plain number. */
    public String format(double amount) {
        Economy provider = economy;
        if (provider != null) {
            try {
                return provider.format(amount);
            } catch (RuntimeException ignored) {
                // fall through to a plain number
            }
        }
        // The fallback always uses two decimals with a dot; for example 5 becomes "5.00".
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private Economy provider() {
        // The Vault plugin is checked before Economy is touched, and LinkageError is caught, so a
        // server without Vault gets null instead of a class-loading failure.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return null;
        }
        try {
            RegisteredServiceProvider<Economy> registration =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            return registration == null ? null : registration.getProvider();
        } catch (LinkageError | RuntimeException exception) {
            return null;
        }
    }

    /** One completed withdrawal; refundable exactly once. */
    public final class Withdrawal {
        private final Player player;
        private final Economy provider;
        private final double amount;
        /**
         * Once set, this stays true even when the deposit fails, so a refund is attempted at most
         * once.
         */
        private boolean refunded;

        private Withdrawal(Player player, Economy provider, double amount) {
            this.player = player;
            this.provider = provider;
            this.amount = amount;
        }

        public double amount() {
            return amount;
        }

        /**
         * Returns the money. Free prices "succeed" without touching Vault.
         * A false return means the refund was already made or could not be
         * confirmed; the latter is logged for reconciliation.
         */
        public boolean refund() {
            if (refunded) {
                return false;
            }
            // The flag is set before the deposit attempt, so a second call returns false even if
            // the first attempt failed.
            refunded = true;
            if (provider == null || amount == 0D) {
                return true;
            }
            try {
                EconomyResponse response = provider.depositPlayer(player, amount);
                if (response != null && response.transactionSuccess()) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // logged below
            }
            plugin.getLogger().severe("Refund failed or is uncertain for " + player.getUniqueId()
                    + " (" + amount + "); manual reconciliation required.");
            return false;
        }
    }
}
