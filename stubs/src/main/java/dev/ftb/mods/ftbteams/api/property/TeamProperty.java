// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.property.TeamProperty: a named team setting.
package dev.ftb.mods.ftbteams.api.property;

public record TeamProperty<T>(String id, T defaultValue) {
}
