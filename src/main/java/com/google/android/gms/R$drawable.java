/*
 * Integer identifiers for drawable resources: sign-in button icon and text images in dark and
 * light themes, each with state variants, plus one images in four sizes, and attribution logos.
 * Callers pass these values to Android resource lookups. Because the fields are static final int
 * constants, the compiler inlines them into calling code, so changing a value here only takes
 * effect in code that is recompiled.
 */
package com.google.android.gms;

/**
 * The class holds only static constants and is final, so it cannot be subclassed.
 */
public final class R$drawable
{
  /**
   * The twelve sign-in icon values run consecutively from 2130837643 to 2130837654.
   */
  public static final int common_signin_btn_icon_dark = 2130837643;
  public static final int common_signin_btn_icon_disabled_dark = 2130837644;
  public static final int common_signin_btn_icon_disabled_focus_dark = 2130837645;
  public static final int common_signin_btn_icon_disabled_focus_light = 2130837646;
  public static final int common_signin_btn_icon_disabled_light = 2130837647;
  public static final int common_signin_btn_icon_focus_dark = 2130837648;
  public static final int common_signin_btn_icon_focus_light = 2130837649;
  public static final int common_signin_btn_icon_light = 2130837650;
  public static final int common_signin_btn_icon_normal_dark = 2130837651;
  public static final int common_signin_btn_icon_normal_light = 2130837652;
  public static final int common_signin_btn_icon_pressed_dark = 2130837653;
  public static final int common_signin_btn_icon_pressed_light = 2130837654;
  /**
   * The text variants continue the sequence from 2130837655 to 2130837666.
   */
  public static final int common_signin_btn_text_dark = 2130837655;
  public static final int common_signin_btn_text_disabled_dark = 2130837656;
  public static final int common_signin_btn_text_disabled_focus_dark = 2130837657;
  public static final int common_signin_btn_text_disabled_focus_light = 2130837658;
  public static final int common_signin_btn_text_disabled_light = 2130837659;
  public static final int common_signin_btn_text_focus_dark = 2130837660;
  public static final int common_signin_btn_text_focus_light = 2130837661;
  public static final int common_signin_btn_text_light = 2130837662;
  public static final int common_signin_btn_text_normal_dark = 2130837663;
  public static final int common_signin_btn_text_normal_light = 2130837664;
  public static final int common_signin_btn_text_pressed_dark = 2130837665;
  public static final int common_signin_btn_text_pressed_light = 2130837666;
  public static final int ic_plusone_medium_off_client = 2130837726;
  public static final int ic_plusone_small_off_client = 2130837727;
  public static final int ic_plusone_standard_off_client = 2130837728;
  public static final int ic_plusone_tall_off_client = 2130837729;
  public static final int powered_by_google_dark = 2130837753;
  public static final int powered_by_google_light = 2130837754;
}
