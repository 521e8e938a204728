// Stand-in for the Paper API: org.bukkit.event.vehicle.VehicleEvent, written from Sentinel's calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/** An event about a vehicle. */
public abstract class VehicleEvent extends Event {
    protected Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public final Vehicle getVehicle() { return vehicle; }
}
