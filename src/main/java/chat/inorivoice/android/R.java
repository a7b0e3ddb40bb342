package chat.inorivoice.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int inori_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int inori_icon = 0x7f040007;
    public static int inori_launcher_art = 0x7f040008;
    public static int inori_launcher_foreground = 0x7f040009;
    public static int inori_launcher_monochrome = 0x7f04000a;
    public static int inori_notification = 0x7f04000b;
    public static int inori_wordmark = 0x7f04000c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int inori_launcher = 0x7f080000;
  }

  public static final class raw {
    private raw() {}

    public static int message_received = 0x7f090000;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0b0000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;
    public static int file_paths = 0x7f0d0001;
  }
}
