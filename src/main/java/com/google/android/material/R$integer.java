/*
 * Holds a fixed table of named int constants, one per field, with no methods and no other state.
 * The values rise in the order the fields are declared and no two fields share a number, so each
 * name maps to exactly one value. Because they are static final ints set from literals, they are
 * compile-time constants that the Java compiler copies into any class that reads them, so a
 * changed number reaches a caller only after that caller is recompiled.
 */
package com.google.android.material;

/**
 * The class is final and holds only static fields, so it is used through its field names and
 * cannot be subclassed.
 */
public final class R$integer {
  /**
   * Nothing here gives the number itself a meaning beyond being unique, so names such as duration
   * or alpha describe what the entry is for, not the value stored in the field.
   */
  public static final int abc_config_activityDefaultDur = 2131361792;
  
  public static final int abc_config_activityShortDur = 2131361793;
  
  public static final int app_bar_elevation_anim_duration = 2131361794;
  
  public static final int bottom_sheet_slide_duration = 2131361795;
  
  public static final int cancel_button_image_alpha = 2131361796;
  
  public static final int config_tooltipAnimTime = 2131361797;
  
  public static final int design_snackbar_text_max_lines = 2131361798;
  
  public static final int design_tab_indicator_anim_duration_ms = 2131361799;
  
  public static final int hide_password_duration = 2131361801;
  
  public static final int m3_btn_anim_delay_ms = 2131361802;
  
  public static final int m3_btn_anim_duration_ms = 2131361803;
  
  public static final int m3_card_anim_delay_ms = 2131361804;
  
  public static final int m3_card_anim_duration_ms = 2131361805;
  
  public static final int m3_chip_anim_duration = 2131361806;
  
  /**
   * Sixteen m3_sys_motion fields follow: four tiers with four numbered steps each, declared in
   * alphabetical order (extra_long, long, medium, short) and taking consecutive values from
   * 2131361807 to 2131361822.
   */
  public static final int m3_sys_motion_duration_extra_long1 = 2131361807;
  
  public static final int m3_sys_motion_duration_extra_long2 = 2131361808;
  
  public static final int m3_sys_motion_duration_extra_long3 = 2131361809;
  
  public static final int m3_sys_motion_duration_extra_long4 = 2131361810;
  
  public static final int m3_sys_motion_duration_long1 = 2131361811;
  
  public static final int m3_sys_motion_duration_long2 = 2131361812;
  
  public static final int m3_sys_motion_duration_long3 = 2131361813;
  
  public static final int m3_sys_motion_duration_long4 = 2131361814;
  
  public static final int m3_sys_motion_duration_medium1 = 2131361815;
  
  public static final int m3_sys_motion_duration_medium2 = 2131361816;
  
  public static final int m3_sys_motion_duration_medium3 = 2131361817;
  
  public static final int m3_sys_motion_duration_medium4 = 2131361818;
  
  public static final int m3_sys_motion_duration_short1 = 2131361819;
  
  public static final int m3_sys_motion_duration_short2 = 2131361820;
  
  public static final int m3_sys_motion_duration_short3 = 2131361821;
  
  public static final int m3_sys_motion_duration_short4 = 2131361822;
  
  /**
   * Six material_motion_duration fields, long, medium and short with two steps each, take
   * consecutive values from 2131361823 to 2131361828, and material_motion_path takes the next
   * value.
   */
  public static final int material_motion_duration_long_1 = 2131361823;
  
  public static final int material_motion_duration_long_2 = 2131361824;
  
  public static final int material_motion_duration_medium_1 = 2131361825;
  
  public static final int material_motion_duration_medium_2 = 2131361826;
  
  public static final int material_motion_duration_short_1 = 2131361827;
  
  public static final int material_motion_duration_short_2 = 2131361828;
  
  public static final int material_motion_path = 2131361829;
  
  public static final int mtrl_badge_max_character_count = 2131361830;
  
  public static final int mtrl_btn_anim_delay_ms = 2131361831;
  
  public static final int mtrl_btn_anim_duration_ms = 2131361832;
  
  public static final int mtrl_calendar_header_orientation = 2131361833;
  
  public static final int mtrl_calendar_selection_text_lines = 2131361834;
  
  public static final int mtrl_calendar_year_selector_span = 2131361835;
  
  public static final int mtrl_card_anim_delay_ms = 2131361836;
  
  public static final int mtrl_card_anim_duration_ms = 2131361837;
  
  public static final int mtrl_chip_anim_duration = 2131361838;
  
  /**
   * Eight mtrl_switch fields take consecutive values from 2131361839 to 2131361846, and the thumb
   * and track entries keep the same alphabetical order.
   */
  public static final int mtrl_switch_thumb_motion_duration = 2131361839;
  
  public static final int mtrl_switch_thumb_post_morphing_duration = 2131361840;
  
  public static final int mtrl_switch_thumb_pre_morphing_duration = 2131361841;
  
  public static final int mtrl_switch_thumb_pressed_duration = 2131361842;
  
  public static final int mtrl_switch_thumb_viewport_center_coordinate = 2131361843;
  
  public static final int mtrl_switch_thumb_viewport_size = 2131361844;
  
  public static final int mtrl_switch_track_viewport_height = 2131361845;
  
  public static final int mtrl_switch_track_viewport_width = 2131361846;
  
  public static final int mtrl_tab_indicator_anim_duration_ms = 2131361847;
  
  /**
   * The gone, invisible and visible entries are three separate large constants, 2131361848 to
   * 2131361850, not small flag values.
   */
  public static final int mtrl_view_gone = 2131361848;
  
  public static final int mtrl_view_invisible = 2131361849;
  
  public static final int mtrl_view_visible = 2131361850;
  
  public static final int show_password_duration = 2131361851;
  
  /**
   * This last field has the largest value in the table.
   */
  public static final int status_bar_notification_info_maxnum = 2131361852;
}
