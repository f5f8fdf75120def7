package dev.synonia.teleport;

import dev.synonia.economy.EconomyService;

/** The kinds of teleport SynoNia performs, with their key and economy action. */
public enum TeleportKind {
    /**
     * The key builds config and message keys such as "cooldown.home" and "teleport.success-home".
     * Renaming it breaks those lookups.
     */
    HOME("home", EconomyService.Action.HOME),
    WARP("warp", EconomyService.Action.WARP),
    SPAWN("spawn", EconomyService.Action.SPAWN),
    BACK("back", EconomyService.Action.BACK);

    private final String key;
    private final EconomyService.Action action;

    TeleportKind(String key, EconomyService.Action action) {
        this.key = key;
        this.action = action;
    }

    /** cooldown / message key, e.g. {@code warp} */
    public String key() {
        return key;
    }

    public EconomyService.Action action() {
        return action;
    }
}
