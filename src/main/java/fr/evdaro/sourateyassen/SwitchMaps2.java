/*
 * Builds lookup tables that turn the ordinal of a PlaylistMode, PlaylistStatus, PlaybackState or
 * RepeatMode constant into a small case number, so a switch over those enums can branch on a dense
 * int. Each table is sized from values().length and filled once, when the class is loaded.
 */
package fr.evdaro.sourateyassen;

// Ordinal lookup tables used by switch statements over these enums
final class SwitchMaps2
{
    static final int[] $SwitchMap$fr$evdaro$sourateyassen$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$fr$evdaro$sourateyassen$PlaylistStatus;
    static final int[] $SwitchMap$fr$evdaro$sourateyassen$PlaybackState;
    static final int[] $SwitchMap$fr$evdaro$sourateyassen$RepeatMode;

    static 
    {
        try
        {
            // Case numbers start at 1, so the slot for any constant not set here keeps the array
            // default 0; for PlaylistMode, SEQUENTIAL maps to 1 and SHUFFLE to 2.
            $SwitchMap$fr$evdaro$sourateyassen$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError _ex) { }
        // The empty NoSuchFieldError handlers let the rest of a table fill even when one listed
        // constant is missing from the enum at run time.
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError _ex) { }
        // Only the three error statuses get cases, so every other PlaylistStatus ordinal reads 0.
        $SwitchMap$fr$evdaro$sourateyassen$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError _ex) { }
        // Case numbers follow the order listed here, not the ordinals: Preparing gets 1 whatever
        // its ordinal is.
        $SwitchMap$fr$evdaro$sourateyassen$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError _ex) { }
        $SwitchMap$fr$evdaro$sourateyassen$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$fr$evdaro$sourateyassen$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError _ex) { }
    }
}
