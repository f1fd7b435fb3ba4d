package ch.forwardslash.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int fs_launcher_background = 2130837512;

    public static int fs_window_dark = 2130837513;

    public static int fs_window_light = 2130837514;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968582;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_Forwardslash = 2131361801;
  }
}
