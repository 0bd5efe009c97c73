/*
 * Builds a new list in one pass over the input: each device is added in turn, and right after a
 * master come all its slaves in their input order.
 */
package com.js.uremoteweb;

import com.js.uremote.device.SyncRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Orders devices so each slave follows its master; everything else keeps the given order. */
public final class DeviceGroupOrder {
    private DeviceGroupOrder() {
    }

    public static List<RemoteBackend.Device> order(List<RemoteBackend.Device> devices) {
        List<RemoteBackend.Device> result = new ArrayList<>();
        for (RemoteBackend.Device device : devices) {
            // A slave whose master is listed is placed with that master instead.
            if (result.contains(device) || device.sync().role() == SyncRole.SLAVE && devices.stream()
                    .anyMatch(master -> isMasterOf(master, device))) continue;
            result.add(device);
            if (device.sync().role() == SyncRole.MASTER)
                devices.stream().filter(slave -> isMasterOf(device, slave)).forEach(result::add);
        }
        return result;
    }

    private static boolean isMasterOf(RemoteBackend.Device master, RemoteBackend.Device slave) {
        // Both roles must match, so a slave naming a device that is not a MASTER keeps its own
        // position.
        return master.sync().role() == SyncRole.MASTER && slave.sync().role() == SyncRole.SLAVE
                && Objects.equals(master.id(), slave.sync().masterId());
    }
}
