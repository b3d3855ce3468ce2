/*
 * Holds integer identifiers for layout resources, one public static final int per layout, in the
 * same two styles as the drawable ids. Inline literals are copied into callers at compile time,
 * and blank finals are assigned once, in textual order, by static blocks when this class is first
 * initialized.
 */
package app.resources;

/** Generated layout resource ids. */
public final class LayoutIds {
	/**
	 * This field is set in the static block below rather than inline, so reading it from another
	 * class goes through class initialization and it cannot be a switch case label. The inline
	 * field after it, 2131427329, can be one.
	 */
	public static final int abc_action_bar_title_item;
	static {
		abc_action_bar_title_item = 2131427328;
	}

	public static final int abc_action_bar_up_container = 2131427329;

	public static final int abc_action_menu_item_layout;
	static {
		abc_action_menu_item_layout = 2131427330;
	}

	public static final int abc_action_menu_layout;
	static {
		abc_action_menu_layout = 2131427331;
	}

	public static final int abc_action_mode_bar = 2131427332;

	public static final int abc_action_mode_close_item_material;
	static {
		abc_action_mode_close_item_material = 2131427333;
	}

	public static final int abc_activity_chooser_view = 2131427334;

	public static final int abc_activity_chooser_view_list_item = 2131427335;

	public static final int abc_alert_dialog_button_bar_material = 2131427336;

	public static final int abc_alert_dialog_material = 2131427337;

	public static final int abc_alert_dialog_title_material = 2131427338;

	public static final int abc_cascading_menu_item_layout;
	static {
		abc_cascading_menu_item_layout = 2131427339;
	}

	public static final int abc_dialog_title_material;
	static {
		abc_dialog_title_material = 2131427340;
	}

	public static final int abc_expanded_menu_layout;
	static {
		abc_expanded_menu_layout = 2131427341;
	}

	public static final int abc_list_menu_item_checkbox;
	static {
		abc_list_menu_item_checkbox = 2131427342;
	}

	public static final int abc_list_menu_item_icon;
	static {
		abc_list_menu_item_icon = 2131427343;
	}

	public static final int abc_list_menu_item_layout;
	static {
		abc_list_menu_item_layout = 2131427344;
	}

	public static final int abc_list_menu_item_radio;
	static {
		abc_list_menu_item_radio = 2131427345;
	}

	public static final int abc_popup_menu_header_item_layout;
	static {
		abc_popup_menu_header_item_layout = 2131427346;
	}

	public static final int abc_popup_menu_item_layout;
	static {
		abc_popup_menu_item_layout = 2131427347;
	}

	/**
	 * This inline literal sits between blank finals. Its value, 2131427348, continues the
	 * step-by-one run that starts at 2131427328 and ends at abc_tooltip, 2131427355.
	 */
	public static final int abc_screen_content_include = 2131427348;

	public static final int abc_screen_simple;
	static {
		abc_screen_simple = 2131427349;
	}

	public static final int abc_screen_simple_overlay_action_mode;
	static {
		abc_screen_simple_overlay_action_mode = 2131427350;
	}

	public static final int abc_screen_toolbar;
	static {
		abc_screen_toolbar = 2131427351;
	}

	public static final int abc_search_dropdown_item_icons_2line;
	static {
		abc_search_dropdown_item_icons_2line = 2131427352;
	}

	public static final int abc_search_view;
	static {
		abc_search_view = 2131427353;
	}

	public static final int abc_select_dialog_material = 2131427354;

	public static final int abc_tooltip;
	static {
		abc_tooltip = 2131427355;
	}

	/**
	 * The run breaks here: custom_dialog is 2131427360, five above abc_tooltip, and later fields
	 * jump further, as from 2131427411 to 2131427418. Ids must therefore be read from their fields
	 * and never derived from one another.
	 */
	public static final int custom_dialog = 2131427360;

	public static final int notification_action = 2131427410;

	public static final int notification_action_tombstone = 2131427411;

	public static final int notification_template_custom_big = 2131427418;

	public static final int notification_template_icon_group = 2131427419;

	public static final int notification_template_part_chronometer = 2131427423;

	public static final int notification_template_part_time = 2131427424;

	public static final int select_dialog_item_material = 2131427426;

	public static final int select_dialog_multichoice_material = 2131427427;

	public static final int select_dialog_singlechoice_material = 2131427428;

	/**
	 * The class ends with a blank final, so its static block must stay, because without the
	 * assignment the class does not compile.
	 */
	public static final int support_simple_spinner_dropdown_item;
	static {
		support_simple_spinner_dropdown_item = 2131427429;
	}
}
