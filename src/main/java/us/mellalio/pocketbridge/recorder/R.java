package us.mellalio.pocketbridge.recorder;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_zalsarex_foreground = 0x7f040006;
    public static int ic_status_mark = 0x7f040007;

    private drawable() {}
  }
}
