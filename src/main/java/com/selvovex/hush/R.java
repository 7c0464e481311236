package com.selvovex.hush;

public final class R {
  private R() {}

  public static final class color {
    public static int hush_background=0x7f04000f;

    public static int ic_launcher_background=0x7f040010;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground=0x7f06001b;

    public static int ic_owl=0x7f06001c;

    public static int widget_background=0x7f06002a;

    private drawable() {}
  }

  public static final class id {
    public static int widget_root=0x7f070064;

    public static int widget_subtitle=0x7f070065;

    public static int widget_title=0x7f070066;

    private id() {}
  }

  public static final class layout {
    public static int widget_hush=0x7f090009;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0a0000;

    public static int ic_launcher_round=0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0c0001;

    public static int channel_active_rule_desc=0x7f0c0009;

    public static int channel_active_rule_name=0x7f0c000a;

    public static int notification_end_early=0x7f0c005f;

    public static int notification_no_rule=0x7f0c0060;

    public static int tile_no_rule=0x7f0c006b;

    private string() {}
  }

  public static final class style {
    public static int Theme_Hush=0x7f0d000a;

    private style() {}
  }

  public static final class xml {
    public static int hush_widget_info=0x7f0f0001;

    private xml() {}
  }
}
