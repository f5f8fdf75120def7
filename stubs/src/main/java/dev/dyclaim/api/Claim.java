// Stand-in for DyClaim's Claim API type.
package dev.dyclaim.api;

import java.util.UUID;

public interface Claim {
    boolean allows(UUID player, String right);
}
