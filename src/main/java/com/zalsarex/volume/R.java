package com.zalsarex.volume;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_zalsarex_foreground = 0x7f040006;
    public static int ic_status_mark = 0x7f040007;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;

    public static int consent_body = 0x7f090009;

    public static int consent_title = 0x7f09000a;

    public static int start_tone_off_body = 0x7f09000b;

    public static int start_tone_off_title = 0x7f09000c;

    public static int volume_service_description = 0x7f09000e;

    public static int volume_service_label = 0x7f09000f;

    private string() {}
  }

  public static final class style {
    public static int Trigger = 0x7f0a0005;

    private style() {}
  }

  public static final class xml {
    public static int volume_key_service = 0x7f0c0000;

    private xml() {}
  }
}
