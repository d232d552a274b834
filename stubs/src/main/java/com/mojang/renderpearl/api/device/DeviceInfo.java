// Stand-in for the host class com.mojang.renderpearl.api.device.DeviceInfo.
package com.mojang.renderpearl.api.device;

/** What the device says about itself; timestampPeriod is nanoseconds per timestamp tick. */
public record DeviceInfo(String name, String vendorName, String backendName, String driverInfo, double timestampPeriod) {
}
