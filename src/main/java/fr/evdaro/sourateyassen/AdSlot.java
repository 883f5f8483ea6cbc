package fr.evdaro.sourateyassen;

/**
 * The place an ad would be shown in, handed to FallbackNetwork.showInGroup.
 */
final class AdSlot {
}
