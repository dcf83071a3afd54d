package com.fendarel.novel.traditional;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int label = 0x7f06008e;

    public static int navigation_bar_background = 0x7f06031d;

    public static int navigation_bar_shadow = 0x7f06031e;

    public static int placeholder_text = 0x7f060321;

    public static int quaternary_system_fill = 0x7f06032a;

    public static int secondary_label = 0x7f06032d;

    public static int secondary_system_grouped_background = 0x7f06032e;

    public static int system_background = 0x7f060339;

    public static int system_brown = 0x7f06033a;

    public static int system_grouped_background = 0x7f06033b;

    public static int system_red = 0x7f06033c;

    public static int tab_bar = 0x7f06033d;

    public static int tertiary_label = 0x7f06033e;

    public static int tint = 0x7f06033f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_baseline_account_circle_24 = 0x7f08012c;

    public static int ic_baseline_check_24 = 0x7f08012d;

    public static int ic_baseline_chevron_left_36 = 0x7f08012e;

    public static int ic_baseline_chevron_right_24 = 0x7f08012f;

    public static int ic_baseline_house_24 = 0x7f080130;

    public static int ic_baseline_menu_book_24 = 0x7f080131;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_round = 0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f130053;

    public static int base_url = 0x7f130061;

    public static int default_web_client_id = 0x7f130088;

    public static int gcm_defaultSenderId = 0x7f130095;

    public static int google_api_key = 0x7f130096;

    public static int google_app_id = 0x7f130097;

    public static int google_crash_reporting_api_key = 0x7f130098;

    public static int google_storage_bucket = 0x7f130099;

    public static int project_id = 0x7f130115;
  }

  public static final class style {
    private style() {}

    public static int Theme_Traditional = 0x7f140299;
  }
}
