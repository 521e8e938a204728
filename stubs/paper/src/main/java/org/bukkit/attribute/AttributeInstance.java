// Stand-in for the Paper API: org.bukkit.attribute.AttributeInstance, written from Sentinel's calls.
package org.bukkit.attribute;

/** One attribute of an entity: its base value (no modifiers are modelled, so the value is the base). */
public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public void setBaseValue(double value) { baseValue = value; }
    public double getValue() { return baseValue; }
}
