package ir.aldalin.game;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;

    public static int splash_bg_color = 0x7f050052;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f07005b;

    public static int ic_launcher_foreground = 0x7f07005c;

    public static int splash = 0x7f07006e;

    public static int splash_background = 0x7f07006f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_monochrome = 0x7f0d0002;

    public static int ic_launcher_round = 0x7f0d0003;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;

    private string() {}
  }

  public static final class style {
    public static int GdxTheme = 0x7f0f00a1;

    private style() {}
  }
}
