// Stand-in Vault plug-in: an in-memory economy with real balances. Console: money NAME [AMOUNT].
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultStandIn extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
        StandIns.verb("money", args -> {
            OfflinePlayer player = args.length == 0 ? null : StandIns.player(args[0]);
            if (player == null) { StandIns.out().println("Usage: money NAME [AMOUNT] (a known player)"); return; }
            if (args.length > 1) balances.put(player.getUniqueId(), Double.parseDouble(args[1]));
            StandIns.out().println(player.getName() + " has " + format(balance(player)));
        });
    }

    private double balance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0D); }

    @Override public boolean has(OfflinePlayer player, double amount) { return balance(player) >= amount; }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return change(player, -amount); }

    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return change(player, amount); }

    private synchronized EconomyResponse change(OfflinePlayer player, double amount) {
        double balance = balance(player) + amount;
        if (balance < 0) return new EconomyResponse(0, balance(player), ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), balance);
        return new EconomyResponse(Math.abs(amount), balance, ResponseType.SUCCESS, null);
    }

    @Override public String format(double amount) { return String.format(java.util.Locale.ROOT, "$%.2f", amount); }
}
