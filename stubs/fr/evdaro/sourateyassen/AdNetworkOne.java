package fr.evdaro.sourateyassen;

/**
 * Stand-in for an ad network that is not rebuilt here: it is DisabledAdNetwork under this
 * network's name, disabled and unavailable everywhere, so it places no ad.
 */
public class AdNetworkOne extends DisabledAdNetwork {
}
