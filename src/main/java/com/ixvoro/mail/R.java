package com.ixvoro.mail;

public final class R {
  private R() {}

  public static final class color {
    public static int mail_plain = 0x7f050039;
    private color() {}
  }

  public static final class drawable {
    public static int ixvoro_logo = 0x7f070058;
    public static int ic_mail_background = 0x7f07005f;
    public static int ic_mail_foreground = 0x7f070060;
    public static int ic_stat_mail = 0x7f070061;
    public static int ui_archive = 0x7f070071;
    public static int ui_arrow_up = 0x7f070072;
    public static int ui_back = 0x7f070073;
    public static int ui_bell = 0x7f070074;
    public static int ui_calendar = 0x7f070075;
    public static int ui_check = 0x7f070076;
    public static int ui_check_circle = 0x7f070077;
    public static int ui_chevron = 0x7f070078;
    public static int ui_chevron_down = 0x7f070079;
    public static int ui_chevron_updown = 0x7f07007a;
    public static int ui_close = 0x7f07007b;
    public static int ui_compose = 0x7f07007c;
    public static int ui_doc = 0x7f07007d;
    public static int ui_download = 0x7f07007e;
    public static int ui_draft = 0x7f07007f;
    public static int ui_external = 0x7f070080;
    public static int ui_filter = 0x7f070081;
    public static int ui_folder = 0x7f070082;
    public static int ui_folder_move = 0x7f070083;
    public static int ui_forward = 0x7f070084;
    public static int ui_image = 0x7f070085;
    public static int ui_inbox = 0x7f070086;
    public static int ui_junk = 0x7f070087;
    public static int ui_lock = 0x7f070088;
    public static int ui_logout = 0x7f070089;
    public static int ui_mail = 0x7f07008a;
    public static int ui_mail_open = 0x7f07008b;
    public static int ui_menu = 0x7f07008c;
    public static int ui_more = 0x7f07008d;
    public static int ui_newspaper = 0x7f07008e;
    public static int ui_paperclip = 0x7f07008f;
    public static int ui_person = 0x7f070090;
    public static int ui_receipt = 0x7f070091;
    public static int ui_refresh = 0x7f070092;
    public static int ui_reply = 0x7f070093;
    public static int ui_reply_all = 0x7f070094;
    public static int ui_search = 0x7f070095;
    public static int ui_send = 0x7f070096;
    public static int ui_settings = 0x7f070097;
    public static int ui_shield = 0x7f070098;
    public static int ui_spark = 0x7f070099;
    public static int ui_star = 0x7f07009a;
    public static int ui_star_fill = 0x7f07009b;
    public static int ui_sync = 0x7f07009c;
    public static int ui_trash = 0x7f07009d;
    public static int ui_tray = 0x7f07009e;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_background = 0x7f0c0001;
    public static int ic_launcher_foreground = 0x7f0c0002;
    public static int ic_launcher_monochrome = 0x7f0c0003;
    public static int ic_launcher_round = 0x7f0c0004;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;
    private string() {}
  }

  public static final class style {
    public static int MailTheme = 0x7f0e00a1;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f100000;
    public static int files = 0x7f100001;
    private xml() {}
  }
}
