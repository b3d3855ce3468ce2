/*
 * Holds integer identifiers for string resources, mostly as inline literals that callers copy at
 * compile time. The shortcut-label ids and two description ids are blank finals, assigned in
 * static blocks when this class is first initialized.
 */
package app.resources;

/** Generated string resource ids. */
public final class StringIds {
	public static final int abc_action_bar_home_description = 2131623936;

	public static final int abc_action_bar_up_description;
	static {
		abc_action_bar_up_description = 2131623937;
	}

	public static final int abc_action_menu_overflow_description = 2131623938;

	public static final int abc_action_mode_done = 2131623939;

	public static final int abc_activity_chooser_view_see_all = 2131623940;

	public static final int abc_activitychooserview_choose_application = 2131623941;

	public static final int abc_capital_off = 2131623942;

	public static final int abc_capital_on = 2131623943;

	/**
	 * The nine abc_menu_*_shortcut_label fields and abc_prepend_shortcut_label take consecutive
	 * values, 2131623944 through 2131623953, in declaration order. Since all of them are assigned
	 * in static blocks, none can appear as a case label in a switch.
	 */
	public static final int abc_menu_alt_shortcut_label;
	static {
		abc_menu_alt_shortcut_label = 2131623944;
	}

	public static final int abc_menu_ctrl_shortcut_label;
	static {
		abc_menu_ctrl_shortcut_label = 2131623945;
	}

	public static final int abc_menu_delete_shortcut_label;
	static {
		abc_menu_delete_shortcut_label = 2131623946;
	}

	public static final int abc_menu_enter_shortcut_label;
	static {
		abc_menu_enter_shortcut_label = 2131623947;
	}

	public static final int abc_menu_function_shortcut_label;
	static {
		abc_menu_function_shortcut_label = 2131623948;
	}

	public static final int abc_menu_meta_shortcut_label;
	static {
		abc_menu_meta_shortcut_label = 2131623949;
	}

	public static final int abc_menu_shift_shortcut_label;
	static {
		abc_menu_shift_shortcut_label = 2131623950;
	}

	public static final int abc_menu_space_shortcut_label;
	static {
		abc_menu_space_shortcut_label = 2131623951;
	}

	public static final int abc_menu_sym_shortcut_label;
	static {
		abc_menu_sym_shortcut_label = 2131623952;
	}

	public static final int abc_prepend_shortcut_label;
	static {
		abc_prepend_shortcut_label = 2131623953;
	}

	public static final int abc_search_hint = 2131623954;

	public static final int abc_searchview_description_clear = 2131623955;

	public static final int abc_searchview_description_query = 2131623956;

	public static final int abc_searchview_description_search;
	static {
		abc_searchview_description_search = 2131623957;
	}

	public static final int abc_searchview_description_submit = 2131623958;

	public static final int abc_searchview_description_voice = 2131623959;

	public static final int abc_shareactionprovider_share_with = 2131623960;

	public static final int abc_shareactionprovider_share_with_application = 2131623961;

	public static final int abc_toolbar_collapse_description = 2131623962;

	/**
	 * After abc_toolbar_collapse_description at 2131623962, the values jump to 2131624113 and then
	 * 2131624115, so no id here can be found by an offset from another.
	 */
	public static final int search_menu_title = 2131624113;

	public static final int status_bar_notification_info_overflow = 2131624115;
}
