// Stand-in for the Paper API: org.bukkit.attribute.AttributeInstance, written from Sentinel's calls.
package org.bukkit.attribute;

/** One attribute of an entity: its base value (no modifiers are modelled, so the value is the base). */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute getAttribute() { return attribute; }
    public void setBaseValue(double value) { baseValue = value; }
    public double getDefaultValue() { return attribute.getDefaultValue(); }
    public double getValue() { return baseValue; }
}
