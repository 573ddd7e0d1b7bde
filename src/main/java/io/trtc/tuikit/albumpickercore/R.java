package io.trtc.tuikit.albumpickercore;

public final class R {

  private R() {
  }

  public static final class array {
    private array() {
    }

    public static int album_picker_edit_palette_colors = 0x7F030000;
  }

  public static final class color {
    private color() {
    }

    public static int album_picker_dark_background = 0x7F06001B;
    public static int album_picker_dark_background_secondary = 0x7F06001C;
    public static int album_picker_dark_text_color = 0x7F06001D;
    public static int album_picker_dark_text_color_secondary = 0x7F06001E;
    public static int album_picker_edit_palette_black = 0x7F06001F;
    public static int album_picker_edit_palette_blue = 0x7F060020;
    public static int album_picker_edit_palette_cyan = 0x7F060021;
    public static int album_picker_edit_palette_gray = 0x7F060022;
    public static int album_picker_edit_palette_green = 0x7F060023;
    public static int album_picker_edit_palette_magenta = 0x7F060024;
    public static int album_picker_edit_palette_orange = 0x7F060025;
    public static int album_picker_edit_palette_purple = 0x7F060026;
    public static int album_picker_edit_palette_red = 0x7F060027;
    public static int album_picker_edit_palette_white = 0x7F060028;
    public static int album_picker_edit_palette_yellow = 0x7F060029;
    public static int album_picker_indicator_unselected_fill = 0x7F06002A;
    public static int album_picker_light_background = 0x7F06002B;
    public static int album_picker_light_background_secondary = 0x7F06002C;
    public static int album_picker_light_text_color = 0x7F06002D;
    public static int album_picker_light_text_color_secondary = 0x7F06002E;
    public static int album_picker_overlay_selected = 0x7F06002F;
    public static int album_picker_primary_color = 0x7F060030;
    public static int album_picker_scrim_end = 0x7F060031;
    public static int album_picker_scrim_start = 0x7F060032;
    public static int album_picker_shadow_color = 0x7F060033;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int spacing_12 = 0x7F07034F;
    public static int spacing_16 = 0x7F070350;
    public static int spacing_2 = 0x7F070351;
    public static int spacing_4 = 0x7F070353;
    public static int spacing_6 = 0x7F070354;
    public static int spacing_8 = 0x7F070355;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int album_picker_ic_arrow_down = 0x7F080079;
    public static int album_picker_ic_camera = 0x7F08007B;
    public static int album_picker_ic_check = 0x7F08007C;
    public static int album_picker_ic_close = 0x7F08007D;
    public static int album_picker_ic_edit_crop = 0x7F08007F;
    public static int album_picker_ic_edit_eraser = 0x7F080080;
    public static int album_picker_ic_edit_graffiti = 0x7F080081;
    public static int album_picker_ic_edit_mosaic = 0x7F080082;
    public static int album_picker_ic_edit_mosaic_brush = 0x7F080083;
    public static int album_picker_ic_edit_mosaic_rect = 0x7F080084;
    public static int album_picker_ic_edit_return = 0x7F080085;
    public static int album_picker_ic_edit_rotate = 0x7F080086;
    public static int album_picker_ic_edit_text = 0x7F080087;
    public static int album_picker_ic_edited_mark = 0x7F080088;
    public static int album_picker_ic_floatlayer_delete = 0x7F080089;
    public static int album_picker_ic_floatlayer_rotate = 0x7F08008A;
    public static int album_picker_ic_image_placeholder = 0x7F08008C;
    public static int album_picker_ic_play = 0x7F08008D;
    public static int album_picker_ic_scroll_thumb = 0x7F08008E;
    public static int album_picker_ic_trash = 0x7F080091;
  }

  public static final class string {
    private string() {
    }

    public static int album_picker_all_media = 0x7F1301BB;
    public static int album_picker_all_photos = 0x7F1301BC;
    public static int album_picker_all_videos = 0x7F1301BD;
    public static int album_picker_cancel = 0x7F1301BE;
    public static int album_picker_confirm = 0x7F1301BF;
    public static int album_picker_edit = 0x7F1301C0;
    public static int album_picker_reset = 0x7F1301CF;
    public static int album_picker_text_hint = 0x7F1301D4;
  }
}
