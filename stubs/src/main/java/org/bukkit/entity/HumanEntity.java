// Stand-in of Bukkit's HumanEntity.
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
