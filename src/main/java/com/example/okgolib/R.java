package com.example.okgolib;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int purple_200 = 0x7f050284;

    public static final int purple_500 = 0x7f050285;

    public static final int purple_700 = 0x7f050286;

    public static final int teal_200 = 0x7f050294;

    public static final int teal_700 = 0x7f050295;

    public static final int white = 0x7f050299;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f0700ae;

    public static final int ic_launcher_foreground = 0x7f0700af;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0030;

    public static final int ic_launcher_round = 0x7f0d0031;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f100020;

    private string() {}
  }

  public static final class style {
    public static final int Theme_OkgoDemo = 0x7f110269;

    private style() {}
  }
}
