package io.chay.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f060063;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f080122;

    public static int ic_stat_chay=0x7f0801ac;

    public static int splash_gradient=0x7f080257;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0d001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_background=0x7f0e0001;

    public static int ic_launcher_foreground=0x7f0e0002;

    public static int ic_launcher_monochrome=0x7f0e0003;

    public static int ic_launcher_round=0x7f0e0004;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f11001c;

    public static int custom_url_scheme=0x7f110064;

    public static int external_link_confirmation_cancel=0x7f1100ab;

    public static int external_link_confirmation_message=0x7f1100ac;

    public static int external_link_confirmation_open=0x7f1100ad;

    public static int external_link_confirmation_title=0x7f1100ae;

    public static int gcm_defaultSenderId=0x7f1100b3;

    public static int google_api_key=0x7f1100b4;

    public static int google_app_id=0x7f1100b5;

    public static int google_crash_reporting_api_key=0x7f1100b6;

    public static int google_storage_bucket=0x7f1100b7;

    public static int media_notification_channel_name=0x7f1100bf;

    public static int package_name=0x7f1100e3;

    public static int project_id=0x7f1100e4;

    public static int title_activity_main=0x7f1100e7;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f120005;

    public static int AppTheme_NoActionBar=0x7f120006;

    public static int AppTheme_NoActionBarLaunch=0x7f120007;
  }

  public static final class xml {
    private xml() {}

    public static int config=0x7f140000;

    public static int file_paths=0x7f140001;
  }
}
