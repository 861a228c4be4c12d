package com.example.videocovermodule;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int system_background_dark = 0x7f04008e;

    public static int system_error_container_dark = 0x7f04008f;

    public static int system_error_dark = 0x7f040090;

    public static int system_on_surface_light = 0x7f040091;

    public static int system_primary_light = 0x7f040092;

    public static int system_surface_light = 0x7f040093;
  }
}
