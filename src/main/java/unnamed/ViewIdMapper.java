/*
 * Translates small integer or string keys into Android resource ids and stamps them onto views
 * with View.setId, so that a view built at run time carries the same id as the matching entry in
 * the generated R class. Eight static maps hold the pairs and are filled once in the static
 * initializer: integer keys for field captions, input fields, screens and commands, and string
 * keys for labels, dynamic values, errors and popups. Each public setter looks its key up in one
 * map and assigns the id only when the key is registered and the view is non-null; otherwise it
 * returns without touching the view. setLabelId also strips a "dynamic_" prefix and sends such
 * keys to the dynamic map instead of the label map.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.EXIMpass.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers use the class without an instance, and the final modifier
 * stops subclasses.
 */
public final class ViewIdMapper {
	/**
	 * Caption keys for the TextView beside an input. This map uses the same integer keys as
	 * fieldIds, so key 2 gives R.id.title_field_password here and R.id.field_password there.
	 * Because the maps use the raw Map type, get returns Object, and each setter casts the result
	 * back to Integer.
	 */
	private static final Map titleFieldIds = new HashMap();
	/**
	 * Input keys for the EditText fields. Keys 0 to 15 name fixed inputs, and keys 100 to 107 name
	 * eight numbered data fields, where key 100+n-1 maps to the resource ending in _n. For
	 * example, 103 gives R.id.field_data_field_4. Keys 16 to 99 are not registered, so passing
	 * them changes nothing.
	 */
	private static final Map fieldIds = new HashMap();
	/**
	 * Screen keys 0 to 43, with 11 never put. A call to setViewId(v, 11) therefore finds no entry,
	 * and v keeps whatever id it already had.
	 */
	private static final Map viewIds = new HashMap();
	/**
	 * Command keys occupy separate bands. Single values sit below 30, and numbered runs start at
	 * 100, 200, 300, 400, 600, 700, 1000 and 3000, plus the lone key 2000. Within a run, key
	 * base+n-1 maps to the resource suffixed _n.
	 */
	private static final Map commandIds = new HashMap();
	/**
	 * String keys for static text views. Each resource name is "label_" followed by the key,
	 * except the numbered counters, which gain an underscore before the digit:
	 * "ApplicationCounter3" maps to R.id.label_ApplicationCounter_3.
	 */
	private static final Map labelIds = new HashMap();
	/**
	 * Keys for views whose content changes at run time. setDynamicId reads this map with a bare
	 * key such as "Build". setLabelId reads it only after removing a leading "dynamic_" from keys
	 * like "dynamic_Build".
	 */
	private static final Map dynamicIds = new HashMap();
	/**
	 * Error keys. Each key maps to the resource named "error_" plus the key, so "PasswordWrong"
	 * resolves to R.id.error_PasswordWrong.
	 */
	private static final Map errorIds = new HashMap();
	/**
	 * Popup keys already include the "popup_" prefix and match the resource name exactly.
	 * setPopupId does no stripping, so callers must pass "popup_tdsChoice", not "tdsChoice".
	 */
	private static final Map popupIds = new HashMap();

	static {
		/*
		0   --> R.id.field_old_password & R.id.title_field_old_password
		1   --> R.id.field_new_password & R.id.title_field_new_password
		2   --> R.id.field_password & R.id.title_field_password
		3   --> R.id.field_activation_code & R.id.title_field_activation_code
		4   --> R.id.field_user_id & R.id.title_field_user_id
		5   --> R.id.field_activation_password & R.id.title_field_activation_password
		6   --> R.id.field_authorization_code & R.id.title_field_authorization_code
		7   --> R.id.field_identifier & R.id.title_field_identifier
		8   --> R.id.field_erc & R.id.title_field_erc
		9   --> R.id.field_sns & R.id.title_field_sns
		10  --> R.id.field_date & R.id.title_field_date
		11  --> R.id.field_challenge & R.id.title_field_challenge
		12  --> R.id.field_scanned_image & R.id.title_field_scanned_image
		13  --> R.id.field_instance_name & R.id.title_field_instance_name
		14  --> R.id.field_confirmation_password & R.id.title_field_confirmation_password
		15  --> R.id.field_scanned_image_format & R.id.title_field_scanned_image_format
		100 --> R.id.field_data_field_1 & R.id.title_field_data_field_1
		101 --> R.id.field_data_field_2 & R.id.title_field_data_field_2
		102 --> R.id.field_data_field_3 & R.id.title_field_data_field_3
		103 --> R.id.field_data_field_4 & R.id.title_field_data_field_4
		104 --> R.id.field_data_field_5 & R.id.title_field_data_field_5
		105 --> R.id.field_data_field_6 & R.id.title_field_data_field_6
		106 --> R.id.field_data_field_7 & R.id.title_field_data_field_7
		107 --> R.id.field_data_field_8 & R.id.title_field_data_field_8
		*/
		titleFieldIds.put(0, R.id.title_field_old_password);
		// The static initializer runs once, when the JVM initializes the class, and that finishes
		// before any static setter below can execute, so the maps are full whenever they are read.
		// Each int literal key is autoboxed to Integer. A later containsKey(int) boxes the same
		// way, and Integer equality compares values, so the lookups match.
		titleFieldIds.put(1, R.id.title_field_new_password);
		titleFieldIds.put(2, R.id.title_field_password);
		titleFieldIds.put(3, R.id.title_field_activation_code);
		titleFieldIds.put(4, R.id.title_field_user_id);
		titleFieldIds.put(5, R.id.title_field_activation_password);
		titleFieldIds.put(6, R.id.title_field_authorization_code);
		titleFieldIds.put(7, R.id.title_field_identifier);
		titleFieldIds.put(8, R.id.title_field_erc);
		titleFieldIds.put(9, R.id.title_field_sns);
		titleFieldIds.put(10, R.id.title_field_date);
		titleFieldIds.put(11, R.id.title_field_challenge);
		titleFieldIds.put(12, R.id.title_field_scanned_image);
		titleFieldIds.put(13, R.id.title_field_instance_name);
		titleFieldIds.put(14, R.id.title_field_confirmation_password);
		titleFieldIds.put(15, R.id.title_field_scanned_image_format);
		// The eight numbered data fields start at 100, leaving a gap after 15. Key 107 is the last
		// one and yields R.id.title_field_data_field_8; key 108 is absent and would be ignored by
		// setTitleFieldId.
		titleFieldIds.put(100, R.id.title_field_data_field_1);
		titleFieldIds.put(101, R.id.title_field_data_field_2);
		titleFieldIds.put(102, R.id.title_field_data_field_3);
		titleFieldIds.put(103, R.id.title_field_data_field_4);
		titleFieldIds.put(104, R.id.title_field_data_field_5);
		titleFieldIds.put(105, R.id.title_field_data_field_6);
		titleFieldIds.put(106, R.id.title_field_data_field_7);
		titleFieldIds.put(107, R.id.title_field_data_field_8);

		// This block repeats the caption map's keys one for one, so one number can set both the
		// caption's id and its input's id. If a key is added to only one of the two maps, the
		// other setter silently ignores that number.
		fieldIds.put(0, R.id.field_old_password);
		fieldIds.put(1, R.id.field_new_password);
		fieldIds.put(2, R.id.field_password);
		fieldIds.put(3, R.id.field_activation_code);
		fieldIds.put(4, R.id.field_user_id);
		fieldIds.put(5, R.id.field_activation_password);
		fieldIds.put(6, R.id.field_authorization_code);
		fieldIds.put(7, R.id.field_identifier);
		fieldIds.put(8, R.id.field_erc);
		fieldIds.put(9, R.id.field_sns);
		fieldIds.put(10, R.id.field_date);
		fieldIds.put(11, R.id.field_challenge);
		fieldIds.put(12, R.id.field_scanned_image);
		fieldIds.put(13, R.id.field_instance_name);
		fieldIds.put(14, R.id.field_confirmation_password);
		fieldIds.put(15, R.id.field_scanned_image_format);
		// As with captions, key 100 gives R.id.field_data_field_1 and key 105 gives
		// R.id.field_data_field_6. Key 100+n-1 always pairs with suffix _n.
		fieldIds.put(100, R.id.field_data_field_1);
		fieldIds.put(101, R.id.field_data_field_2);
		fieldIds.put(102, R.id.field_data_field_3);
		fieldIds.put(103, R.id.field_data_field_4);
		fieldIds.put(104, R.id.field_data_field_5);
		fieldIds.put(105, R.id.field_data_field_6);
		fieldIds.put(106, R.id.field_data_field_7);
		fieldIds.put(107, R.id.field_data_field_8);

		/*
		0:  --> R.id.view_start
		1:  --> R.id.view_actions
		2:  --> R.id.view_application_settings
		3:  --> R.id.view_change_password
		4:  --> R.id.view_digipass_info
		5:  --> R.id.view_eula
		6:  --> R.id.view_input_parameter
		7:  --> R.id.view_tds_list_input_parameter
		8:  --> R.id.view_tds_detail_input_parameter
		13: --> R.id.view_pending_transaction
		14: --> R.id.view_provider_info
		17: --> R.id.view_qrcode_signature
		19: --> R.id.view_token_derivation_input_parameter
		9:  --> R.id.view_offline_activation
		28: --> R.id.view_offline_activation_password
		18: --> R.id.view_result
		20: --> R.id.view_tds_result
		12: --> R.id.view_online_activation
		31: --> R.id.view_restart_after_warning
		15: --> R.id.view_qrcode_activation
		30: --> R.id.view_qrcode_activation_password
		16: --> R.id.view_qrcode_activation_flashing
		21: --> R.id.view_select_activation
		10: --> R.id.view_online_activation_credential
		29: --> R.id.view_online_activation_password
		22: --> R.id.view_synchronize_time_manual
		23: --> R.id.view_token_derivation
		24: --> R.id.view_re_token_derivation
		37: --> R.id.view_multidevice_activation_extra_data
		25: --> R.id.view_multi_instance
		26: --> R.id.view_rename_instance
		35: --> R.id.view_multidevice_activation_instance
		36: --> R.id.view_multidevice_activation_instance_flashing
		32: --> R.id.view_multidevice_activation_license_credential
		33: --> R.id.view_multidevice_activation_license_credential_flashing
		34: --> R.id.view_multidevice_activation_license_flashing
		27: --> R.id.view_language_selection
		38: --> R.id.view_secure_channel_action_flashing
		39: --> R.id.view_secure_channel_action_input_parameter
		40: --> R.id.view_secure_channel_action_result
		*/
		viewIds.put(0, R.id.view_start);
		// The puts are not in numeric order, and HashMap lookups do not depend on insertion order.
		// Because no key in this map is put twice, no later line overwrites an earlier one, and
		// regrouping these lines changes nothing.
		viewIds.put(1, R.id.view_actions);
		viewIds.put(2, R.id.view_application_settings);
		viewIds.put(3, R.id.view_change_password);
		viewIds.put(4, R.id.view_digipass_info);
		viewIds.put(5, R.id.view_eula);
		viewIds.put(6, R.id.view_input_parameter);
		viewIds.put(7, R.id.view_tds_list_input_parameter);
		viewIds.put(8, R.id.view_tds_detail_input_parameter);
		// Keys 9 to 12 are not put here; they appear further down in their own groups (9, 10 and
		// 12), while 11 never appears anywhere in this map.
		viewIds.put(13, R.id.view_pending_transaction);
		viewIds.put(14, R.id.view_provider_info);
		viewIds.put(17, R.id.view_qrcode_signature);
		viewIds.put(18, R.id.view_result);
		viewIds.put(19, R.id.view_token_derivation_input_parameter);
		viewIds.put(20, R.id.view_tds_result);
		viewIds.put(21, R.id.view_select_activation);
		viewIds.put(22, R.id.view_synchronize_time_manual);
		viewIds.put(23, R.id.view_token_derivation);
		viewIds.put(24, R.id.view_re_token_derivation);
		viewIds.put(25, R.id.view_multi_instance);
		viewIds.put(26, R.id.view_rename_instance);
		viewIds.put(27, R.id.view_language_selection);

		// Key 9 and key 28 form a pair that sits far apart numerically, which shows the keys carry
		// no ordering meaning inside this class. Each is only a lookup handle.
		viewIds.put(9, R.id.view_offline_activation);
		viewIds.put(28, R.id.view_offline_activation_password);

		// Keys 15, 30 and 16 are grouped by resource, not by number. Any mix of put order gives
		// the same map content, since HashMap stores each key once.
		viewIds.put(15, R.id.view_qrcode_activation);
		viewIds.put(30, R.id.view_qrcode_activation_password);
		viewIds.put(16, R.id.view_qrcode_activation_flashing);

		// Keys 12, 29 and 10 form another resource group. setViewId(v, 29) sets
		// R.id.view_online_activation_password, and setViewId(v, 10) sets
		// R.id.view_online_activation_credential.
		viewIds.put(12, R.id.view_online_activation);
		viewIds.put(29, R.id.view_online_activation_password);
		viewIds.put(10, R.id.view_online_activation_credential);

		// Keys 32 to 37 are registered in the order 37, 35, 36, 32, 33, 34. The lookup result for
		// each is independent of that order.
		viewIds.put(37, R.id.view_multidevice_activation_extra_data);
		viewIds.put(35, R.id.view_multidevice_activation_instance);
		viewIds.put(36, R.id.view_multidevice_activation_instance_flashing);
		viewIds.put(32, R.id.view_multidevice_activation_license_credential);
		viewIds.put(33, R.id.view_multidevice_activation_license_credential_flashing);
		viewIds.put(34, R.id.view_multidevice_activation_license_flashing);

		// Key 31 stands alone between the other groups and resolves to
		// R.id.view_restart_after_warning.
		viewIds.put(31, R.id.view_restart_after_warning);
		
		// Keys 38, 39 and 40 map to three views whose resource names share one prefix, so
		// setViewId(v, 39) gives R.id.view_secure_channel_action_input_parameter.
		viewIds.put(38, R.id.view_secure_channel_action_flashing);
		viewIds.put(39, R.id.view_secure_channel_action_input_parameter);
		viewIds.put(40, R.id.view_secure_channel_action_result);

		// Keys 41, 42 and 43 are the highest screen keys. Any integer above 43 finds no entry in
		// this map.
		viewIds.put(41, R.id.view_activation_offline_help);
		viewIds.put(42, R.id.view_action_offline_help);
		viewIds.put(43, R.id.view_settings_offline_help);

		/*
		0: --> R.id.command_cancel
		6: --> R.id.command_always
		7: --> R.id.command_never
		8: --> R.id.command_tds
		9: --> R.id.command_settings
		18: --> R.id.command_start
		5: --> R.id.command_later
		16: --> R.id.command_sync_time_auto
		10: --> R.id.command_online
		12: --> R.id.command_digipass_info
		20: --> R.id.command_dpplus_enable
		21: --> R.id.command_dpplus
		17: --> R.id.command_ok
		19: --> R.id.command_token_derivation
		23: --> R.id.command_select
		15: --> R.id.command_sync_time_manual
		11: --> R.id.command_provider_info
		13: --> R.id.command_change_password
		14: --> R.id.command_reactivation
		25: --> R.id.command_add_instance
		26: --> R.id.command_rename_instance
		27: --> R.id.command_delete_instance
		28: --> R.id.command_secure_channel_action
		29: --> R.id.command_timer_finished

		300-319 --> R.id.command_instance_[%]
		200-219 --> R.id.command_pending_transaction_[%]
		100-129 --> R.id.command_action_[%]
		
		1000: --> R.id.command_activation_1
		1001: --> R.id.command_activation_2
		1002: --> R.id.command_activation_3
		1003: --> R.id.command_activation_4
		1004: --> R.id.command_activation_5
		1005: --> R.id.command_activation_6
		
		2000: --> R.id.command_online_help_activation
		
		3000-3039 --> R.id.command_activation_offline_help_[%]
		600-619 --> R.id.command_action_offline_help_[%]
		700-719 --> R.id.command_settings_offline_help_[%]

		400-419 --> R.id.command_language_selection_[%]
		*/
		commandIds.put(0, R.id.command_cancel);
		// The single cancel command uses key 0. The six numbered activation commands use 1000 to
		// 1005, so key 1003 yields R.id.command_activation_4. Key 1006 is not registered.
		commandIds.put(1000, R.id.command_activation_1);
		commandIds.put(1001, R.id.command_activation_2);
		commandIds.put(1002, R.id.command_activation_3);
		commandIds.put(1003, R.id.command_activation_4);
		commandIds.put(1004, R.id.command_activation_5);
		commandIds.put(1005, R.id.command_activation_6);
		// Keys 1 to 4 are never put in this map, so setCommandId with any of them leaves the
		// view's id unchanged.
		commandIds.put(5, R.id.command_later);
		commandIds.put(6, R.id.command_always);
		commandIds.put(7, R.id.command_never);
		// Action commands run from 100 to 129, thirty keys in all. Key 100+n-1 maps to
		// R.id.command_action_n, so 129 gives R.id.command_action_30, while 130 falls outside the
		// map.
		commandIds.put(100, R.id.command_action_1);
		commandIds.put(101, R.id.command_action_2);
		commandIds.put(102, R.id.command_action_3);
		commandIds.put(103, R.id.command_action_4);
		commandIds.put(104, R.id.command_action_5);
		commandIds.put(105, R.id.command_action_6);
		commandIds.put(106, R.id.command_action_7);
		commandIds.put(107, R.id.command_action_8);
		commandIds.put(108, R.id.command_action_9);
		commandIds.put(109, R.id.command_action_10);
		commandIds.put(110, R.id.command_action_11);
		commandIds.put(111, R.id.command_action_12);
		commandIds.put(112, R.id.command_action_13);
		commandIds.put(113, R.id.command_action_14);
		commandIds.put(114, R.id.command_action_15);
		commandIds.put(115, R.id.command_action_16);
		commandIds.put(116, R.id.command_action_17);
		commandIds.put(117, R.id.command_action_18);
		commandIds.put(118, R.id.command_action_19);
		commandIds.put(119, R.id.command_action_20);
		commandIds.put(120, R.id.command_action_21);
		commandIds.put(121, R.id.command_action_22);
		commandIds.put(122, R.id.command_action_23);
		commandIds.put(123, R.id.command_action_24);
		commandIds.put(124, R.id.command_action_25);
		commandIds.put(125, R.id.command_action_26);
		commandIds.put(126, R.id.command_action_27);
		commandIds.put(127, R.id.command_action_28);
		commandIds.put(128, R.id.command_action_29);
		commandIds.put(129, R.id.command_action_30);
		// Keys 8, 9 and 10 continue the single-value band. Key 10 maps to R.id.command_online, a
		// different map from viewIds key 10, so the same number means different ids depending on
		// which setter is called.
		commandIds.put(8, R.id.command_tds);
		commandIds.put(9, R.id.command_settings);
		commandIds.put(10, R.id.command_online);
		// Pending-transaction commands occupy 200 to 219. For example, 209 gives
		// R.id.command_pending_transaction_10, and 220 is not registered.
		commandIds.put(200, R.id.command_pending_transaction_1);
		commandIds.put(201, R.id.command_pending_transaction_2);
		commandIds.put(202, R.id.command_pending_transaction_3);
		commandIds.put(203, R.id.command_pending_transaction_4);
		commandIds.put(204, R.id.command_pending_transaction_5);
		commandIds.put(205, R.id.command_pending_transaction_6);
		commandIds.put(206, R.id.command_pending_transaction_7);
		commandIds.put(207, R.id.command_pending_transaction_8);
		commandIds.put(208, R.id.command_pending_transaction_9);
		commandIds.put(209, R.id.command_pending_transaction_10);
		commandIds.put(210, R.id.command_pending_transaction_11);
		commandIds.put(211, R.id.command_pending_transaction_12);
		commandIds.put(212, R.id.command_pending_transaction_13);
		commandIds.put(213, R.id.command_pending_transaction_14);
		commandIds.put(214, R.id.command_pending_transaction_15);
		commandIds.put(215, R.id.command_pending_transaction_16);
		commandIds.put(216, R.id.command_pending_transaction_17);
		commandIds.put(217, R.id.command_pending_transaction_18);
		commandIds.put(218, R.id.command_pending_transaction_19);
		commandIds.put(219, R.id.command_pending_transaction_20);
		// Keys 11 to 21 are contiguous here, but 22 is skipped and the next single key is 23.
		// setCommandId(v, 22) therefore does nothing.
		commandIds.put(11, R.id.command_provider_info);
		commandIds.put(12, R.id.command_digipass_info);
		commandIds.put(13, R.id.command_change_password);
		commandIds.put(14, R.id.command_reactivation);
		commandIds.put(15, R.id.command_sync_time_manual);
		commandIds.put(16, R.id.command_sync_time_auto);
		commandIds.put(17, R.id.command_ok);
		commandIds.put(18, R.id.command_start);
		commandIds.put(19, R.id.command_token_derivation);
		commandIds.put(20, R.id.command_dpplus_enable);
		commandIds.put(21, R.id.command_dpplus);
		commandIds.put(23, R.id.command_select);
		// Key 2000 is the only entry in its band and maps to R.id.command_online_help_activation.
		commandIds.put(2000, R.id.command_online_help_activation);
		// Instance commands occupy 300 to 319, twenty keys. Key 300+n-1 maps to
		// R.id.command_instance_n, so 319 gives R.id.command_instance_20.
		commandIds.put(300, R.id.command_instance_1);
		commandIds.put(301, R.id.command_instance_2);
		commandIds.put(302, R.id.command_instance_3);
		commandIds.put(303, R.id.command_instance_4);
		commandIds.put(304, R.id.command_instance_5);
		commandIds.put(305, R.id.command_instance_6);
		commandIds.put(306, R.id.command_instance_7);
		commandIds.put(307, R.id.command_instance_8);
		commandIds.put(308, R.id.command_instance_9);
		commandIds.put(309, R.id.command_instance_10);
		commandIds.put(310, R.id.command_instance_11);
		commandIds.put(311, R.id.command_instance_12);
		commandIds.put(312, R.id.command_instance_13);
		commandIds.put(313, R.id.command_instance_14);
		commandIds.put(314, R.id.command_instance_15);
		commandIds.put(315, R.id.command_instance_16);
		commandIds.put(316, R.id.command_instance_17);
		commandIds.put(317, R.id.command_instance_18);
		commandIds.put(318, R.id.command_instance_19);
		commandIds.put(319, R.id.command_instance_20);
		// Keys 25, 26 and 27 follow 23 with 24 left unregistered, so setCommandId(v, 24) changes
		// nothing.
		commandIds.put(25, R.id.command_add_instance);
		commandIds.put(26, R.id.command_rename_instance);
		commandIds.put(27, R.id.command_delete_instance);

		// Key 28 maps to R.id.command_secure_channel_action, and key 29 just below maps to
		// R.id.command_timer_finished. Together these are the highest single-value command keys.
		commandIds.put(28, R.id.command_secure_channel_action);

		commandIds.put(29, R.id.command_timer_finished);

		// Language-selection commands occupy 400 to 419. Key 400+n-1 maps to
		// R.id.command_language_selection_n, so 410 gives R.id.command_language_selection_11. Keys
		// 500 to 599 are not used by any command band.
		commandIds.put(400, R.id.command_language_selection_1);
		commandIds.put(401, R.id.command_language_selection_2);
		commandIds.put(402, R.id.command_language_selection_3);
		commandIds.put(403, R.id.command_language_selection_4);
		commandIds.put(404, R.id.command_language_selection_5);
		commandIds.put(405, R.id.command_language_selection_6);
		commandIds.put(406, R.id.command_language_selection_7);
		commandIds.put(407, R.id.command_language_selection_8);
		commandIds.put(408, R.id.command_language_selection_9);
		commandIds.put(409, R.id.command_language_selection_10);
		commandIds.put(410, R.id.command_language_selection_11);
		commandIds.put(411, R.id.command_language_selection_12);
		commandIds.put(412, R.id.command_language_selection_13);
		commandIds.put(413, R.id.command_language_selection_14);
		commandIds.put(414, R.id.command_language_selection_15);
		commandIds.put(415, R.id.command_language_selection_16);
		commandIds.put(416, R.id.command_language_selection_17);
		commandIds.put(417, R.id.command_language_selection_18);
		commandIds.put(418, R.id.command_language_selection_19);
		commandIds.put(419, R.id.command_language_selection_20);
		
		// This is the widest band, forty keys from 3000 to 3039. Key 3000+n-1 maps to
		// R.id.command_activation_offline_help_n, so 3039 gives
		// R.id.command_activation_offline_help_40.
		commandIds.put(3000, R.id.command_activation_offline_help_1);
		commandIds.put(3001, R.id.command_activation_offline_help_2);
		commandIds.put(3002, R.id.command_activation_offline_help_3);
		commandIds.put(3003, R.id.command_activation_offline_help_4);
		commandIds.put(3004, R.id.command_activation_offline_help_5);
		commandIds.put(3005, R.id.command_activation_offline_help_6);
		commandIds.put(3006, R.id.command_activation_offline_help_7);
		commandIds.put(3007, R.id.command_activation_offline_help_8);
		commandIds.put(3008, R.id.command_activation_offline_help_9);
		commandIds.put(3009, R.id.command_activation_offline_help_10);
		commandIds.put(3010, R.id.command_activation_offline_help_11);
		commandIds.put(3011, R.id.command_activation_offline_help_12);
		commandIds.put(3012, R.id.command_activation_offline_help_13);
		commandIds.put(3013, R.id.command_activation_offline_help_14);
		commandIds.put(3014, R.id.command_activation_offline_help_15);
		commandIds.put(3015, R.id.command_activation_offline_help_16);
		commandIds.put(3016, R.id.command_activation_offline_help_17);
		commandIds.put(3017, R.id.command_activation_offline_help_18);
		commandIds.put(3018, R.id.command_activation_offline_help_19);
		commandIds.put(3019, R.id.command_activation_offline_help_20);
		commandIds.put(3020, R.id.command_activation_offline_help_21);
		commandIds.put(3021, R.id.command_activation_offline_help_22);
		commandIds.put(3022, R.id.command_activation_offline_help_23);
		commandIds.put(3023, R.id.command_activation_offline_help_24);
		commandIds.put(3024, R.id.command_activation_offline_help_25);
		commandIds.put(3025, R.id.command_activation_offline_help_26);
		commandIds.put(3026, R.id.command_activation_offline_help_27);
		commandIds.put(3027, R.id.command_activation_offline_help_28);
		commandIds.put(3028, R.id.command_activation_offline_help_29);
		commandIds.put(3029, R.id.command_activation_offline_help_30);
		commandIds.put(3030, R.id.command_activation_offline_help_31);
		commandIds.put(3031, R.id.command_activation_offline_help_32);
		commandIds.put(3032, R.id.command_activation_offline_help_33);
		commandIds.put(3033, R.id.command_activation_offline_help_34);
		commandIds.put(3034, R.id.command_activation_offline_help_35);
		commandIds.put(3035, R.id.command_activation_offline_help_36);
		commandIds.put(3036, R.id.command_activation_offline_help_37);
		commandIds.put(3037, R.id.command_activation_offline_help_38);
		commandIds.put(3038, R.id.command_activation_offline_help_39);
		commandIds.put(3039, R.id.command_activation_offline_help_40);
		
		// Keys 600 to 619 map to R.id.command_action_offline_help_1 through _20; for example, 612
		// gives suffix _13.
		commandIds.put(600, R.id.command_action_offline_help_1);
		commandIds.put(601, R.id.command_action_offline_help_2);
		commandIds.put(602, R.id.command_action_offline_help_3);
		commandIds.put(603, R.id.command_action_offline_help_4);
		commandIds.put(604, R.id.command_action_offline_help_5);
		commandIds.put(605, R.id.command_action_offline_help_6);
		commandIds.put(606, R.id.command_action_offline_help_7);
		commandIds.put(607, R.id.command_action_offline_help_8);
		commandIds.put(608, R.id.command_action_offline_help_9);
		commandIds.put(609, R.id.command_action_offline_help_10);
		commandIds.put(610, R.id.command_action_offline_help_11);
		commandIds.put(611, R.id.command_action_offline_help_12);
		commandIds.put(612, R.id.command_action_offline_help_13);
		commandIds.put(613, R.id.command_action_offline_help_14);
		commandIds.put(614, R.id.command_action_offline_help_15);
		commandIds.put(615, R.id.command_action_offline_help_16);
		commandIds.put(616, R.id.command_action_offline_help_17);
		commandIds.put(617, R.id.command_action_offline_help_18);
		commandIds.put(618, R.id.command_action_offline_help_19);
		commandIds.put(619, R.id.command_action_offline_help_20);
		
		// Keys 700 to 719 map to R.id.command_settings_offline_help_1 through _20. This is the
		// last command band, and no key between 720 and 999 is registered.
		commandIds.put(700, R.id.command_settings_offline_help_1);
		commandIds.put(701, R.id.command_settings_offline_help_2);
		commandIds.put(702, R.id.command_settings_offline_help_3);
		commandIds.put(703, R.id.command_settings_offline_help_4);
		commandIds.put(704, R.id.command_settings_offline_help_5);
		commandIds.put(705, R.id.command_settings_offline_help_6);
		commandIds.put(706, R.id.command_settings_offline_help_7);
		commandIds.put(707, R.id.command_settings_offline_help_8);
		commandIds.put(708, R.id.command_settings_offline_help_9);
		commandIds.put(709, R.id.command_settings_offline_help_10);
		commandIds.put(710, R.id.command_settings_offline_help_11);
		commandIds.put(711, R.id.command_settings_offline_help_12);
		commandIds.put(712, R.id.command_settings_offline_help_13);
		commandIds.put(713, R.id.command_settings_offline_help_14);
		commandIds.put(714, R.id.command_settings_offline_help_15);
		commandIds.put(715, R.id.command_settings_offline_help_16);
		commandIds.put(716, R.id.command_settings_offline_help_17);
		commandIds.put(717, R.id.command_settings_offline_help_18);
		commandIds.put(718, R.id.command_settings_offline_help_19);
		commandIds.put(719, R.id.command_settings_offline_help_20);

		/*
		"GetActivationDataWaitMessage" --> R.id.label_GetActivationDataWaitMessage
		"OnlineServerActivationWaitMessage" --> R.id.label_OnlineServerActivationWaitMessage
		"ResultResponse" --> R.id.label_ResultResponse
		"ResultHostCode" --> R.id.label_ResultHostCode
		"ResultRemainingTime" --> R.id.label_ResultRemainingTime
		"ClipboardCopyResponse" --> R.id.label_ClipboardCopyResponse 
		"ClipboardCopyHostCode" --> R.id.label_ClipboardCopyHostCode
		"ClipboardCopySerial" --> R.id.label_ClipboardCopySerial
		"TDSChoiceMessage" --> R.id.label_TDSChoiceMessage
		"TDSChoiceAlways" --> R.id.label_TDSChoiceAlways
		"TDSChoiceNever" --> R.id.label_TDSChoiceNever
		"TDSChoiceLater" --> R.id.label_TDSChoiceLater
		"GetTDSListWaitMessage" --> R.id.label_GetTDSListWaitMessage
		"TransactionValidationtWaitMessage" --> R.id.label_TransactionValidationtWaitMessage
		"ReceivedHostCode" --> R.id.label_ReceivedHostCode
		"GetServerTimeWaitMessage" --> R.id.label_GetServerTimeWaitMessage
		"ServerTime" --> R.id.label_ServerTime
		"SerialNumber" --> R.id.label_SerialNumber
		"ApplicationCounter" --> R.id.label_ApplicationCounter
		"PhoneGMTTime" --> R.id.label_PhoneGMTTime
		"ClientServerTimeShift" --> R.id.label_ClientServerTimeShift
		"RegistrationIdentifier" --> R.id.label_RegistrationIdentifier
		"UserIdentifier" --> R.id.label_UserIdentifier
		"ProviderInfo" --> R.id.label_ProviderInfo
		"Build" --> R.id.label_Build
		"EnableMessage" --> R.id.label_EnableMessage
		"ConfirmationMessage" --> R.id.label_ConfirmationMessage
		"MultiDeviceLicenseActivationSuccess" --> R.id.label_MultiDeviceLicenseActivationSuccess
		"MultiDeviceLicenseActivationScanImageMessage" --> R.id.label_MultiDeviceLicenseActivationScanImageMessage
		"ReplaceInstanceConfirmationMessage" --> R.id.label_ReplaceInstanceConfirmationMessage
		"WarningMessage" --> R.id.label_WarningMessage
		"PressOkMessage" --> R.id.label_PressOkMessage
		"DeleteInstanceConfirmationMessage" --> R.id.label_DeleteInstanceConfirmationMessage
		"InternalValidationWaitMessage" --> R.id.label_InternalValidationWaitMessage
		"ApplicationCounter1" --> R.id.label_ApplicationCounter_1
		"ApplicationCounter2" --> R.id.label_ApplicationCounter_2
		"ApplicationCounter3" --> R.id.label_ApplicationCounter_3
		"ApplicationCounter4" --> R.id.label_ApplicationCounter_4
		"ApplicationCounter5" --> R.id.label_ApplicationCounter_5
		"ApplicationCounter6" --> R.id.label_ApplicationCounter_6
		"ApplicationCounter7" --> R.id.label_ApplicationCounter_7
		"ApplicationCounter8" --> R.id.label_ApplicationCounter_8
		*/
		labelIds.put("GetActivationDataWaitMessage", R.id.label_GetActivationDataWaitMessage);
		// Label keys are compared with String.equals, so case and spelling must match exactly.
		// "resultresponse" or "Result Response" finds nothing and leaves the view as it was.
		labelIds.put("OnlineServerActivationWaitMessage", R.id.label_OnlineServerActivationWaitMessage);
		labelIds.put("ResultResponse", R.id.label_ResultResponse);
		labelIds.put("ResultHostCode", R.id.label_ResultHostCode);
		labelIds.put("ResultRemainingTime", R.id.label_ResultRemainingTime);
		labelIds.put("ClipboardCopyResponse", R.id.label_ClipboardCopyResponse);
		labelIds.put("ClipboardCopyHostCode", R.id.label_ClipboardCopyHostCode);
		labelIds.put("ClipboardCopySerial", R.id.label_ClipboardCopySerial);
		labelIds.put("TDSChoiceMessage", R.id.label_TDSChoiceMessage);
		labelIds.put("TDSChoiceAlways", R.id.label_TDSChoiceAlways);
		labelIds.put("TDSChoiceNever", R.id.label_TDSChoiceNever);
		labelIds.put("TDSChoiceLater", R.id.label_TDSChoiceLater);
		labelIds.put("GetTDSListWaitMessage", R.id.label_GetTDSListWaitMessage);
		// The key "TransactionValidationtWaitMessage" must be passed with this exact spelling,
		// since lookup is by string equality with the resource name built from it.
		labelIds.put("TransactionValidationtWaitMessage", R.id.label_TransactionValidationtWaitMessage);
		labelIds.put("ReceivedHostCode", R.id.label_ReceivedHostCode);
		labelIds.put("GetServerTimeWaitMessage", R.id.label_GetServerTimeWaitMessage);
		labelIds.put("ServerTime", R.id.label_ServerTime);
		labelIds.put("SerialNumber", R.id.label_SerialNumber);
		// "ApplicationCounter" without a digit exists only in this map; the dynamic map holds only
		// the numbered "ApplicationCounter1" to "ApplicationCounter8".
		labelIds.put("ApplicationCounter", R.id.label_ApplicationCounter);
		labelIds.put("PhoneGMTTime", R.id.label_PhoneGMTTime);
		labelIds.put("ClientServerTimeShift", R.id.label_ClientServerTimeShift);
		labelIds.put("RegistrationIdentifier", R.id.label_RegistrationIdentifier);
		labelIds.put("UserIdentifier", R.id.label_UserIdentifier);
		labelIds.put("ProviderInfo", R.id.label_ProviderInfo);
		// Several keys here, such as "Build", "SerialNumber" and "UserIdentifier", also appear in
		// the dynamic map with a different resource. Which id a view receives depends on whether
		// the caller reaches the label map or the dynamic map.
		labelIds.put("Build", R.id.label_Build);
		labelIds.put("EnableMessage", R.id.label_EnableMessage);
		labelIds.put("ConfirmationMessage", R.id.label_ConfirmationMessage);
		labelIds.put("MultiDeviceLicenseActivationSuccess", R.id.label_MultiDeviceLicenseActivationSuccess);
		labelIds.put("MultiDeviceLicenseActivationScanImageMessage", R.id.label_MultiDeviceLicenseActivationScanImageMessage);
		labelIds.put("ReplaceInstanceConfirmationMessage", R.id.label_ReplaceInstanceConfirmationMessage);
		labelIds.put("WarningMessage", R.id.label_WarningMessage);
		labelIds.put("PressOkMessage", R.id.label_PressOkMessage);
		labelIds.put("DeleteInstanceConfirmationMessage", R.id.label_DeleteInstanceConfirmationMessage);
		labelIds.put("InternalValidationWaitMessage", R.id.label_InternalValidationWaitMessage);
		// Numbered counter labels: the key "ApplicationCounter5" resolves to
		// R.id.label_ApplicationCounter_5. The underscore appears only in the resource name, not
		// in the key.
		labelIds.put("ApplicationCounter1", R.id.label_ApplicationCounter_1);
		labelIds.put("ApplicationCounter2", R.id.label_ApplicationCounter_2);
		labelIds.put("ApplicationCounter3", R.id.label_ApplicationCounter_3);
		labelIds.put("ApplicationCounter4", R.id.label_ApplicationCounter_4);
		labelIds.put("ApplicationCounter5", R.id.label_ApplicationCounter_5);
		labelIds.put("ApplicationCounter6", R.id.label_ApplicationCounter_6);
		labelIds.put("ApplicationCounter7", R.id.label_ApplicationCounter_7);
		labelIds.put("ApplicationCounter8", R.id.label_ApplicationCounter_8);

		/*
		"ResultResponse" --> R.id.dynamic_ResultResponse
		"ResultHostCode" --> R.id.dynamic_ResultHostCode
		"TDSList" --> R.id.dynamic_TDSList
		"TDSDetails" --> R.id.dynamic_TDSDetails
		"SerialNumber" --> R.id.dynamic_SerialNumber
		"ApplicationCounter1" --> R.id.dynamic_ApplicationCounter_1
		"ApplicationCounter2" --> R.id.dynamic_ApplicationCounter_2
		"ApplicationCounter3" --> R.id.dynamic_ApplicationCounter_3
		"ApplicationCounter4" --> R.id.dynamic_ApplicationCounter_4
		"ApplicationCounter5" --> R.id.dynamic_ApplicationCounter_5
		"ApplicationCounter6" --> R.id.dynamic_ApplicationCounter_6
		"ApplicationCounter7" --> R.id.dynamic_ApplicationCounter_7
		"ApplicationCounter8" --> R.id.dynamic_ApplicationCounter_8
		"PhoneGMTTime" --> R.id.dynamic_PhoneGMTTime
		"ClientServerTimeShift" --> R.id.dynamic_ClientServerTimeShift
		"RegistrationIdentifier" --> R.id.dynamic_RegistrationIdentifier
		"UserIdentifier" --> R.id.dynamic_UserIdentifier
		"Build" --> R.id.dynamic_Build
		"InstanceList" --> R.id.dynamic_InstanceList
		"LanguageList" --> R.id.dynamic_LanguageList
		"DeviceCode" --> R.id.dynamic_DeviceCode
		"Title" --> R.id.dynamic_Title
		"Keys" --> R.id.dynamic_Keys
		"Values" --> R.id.dynamic_Values
		"FreeText" --> R.id.dynamic_FreeText
		*/
		dynamicIds.put("ResultResponse", R.id.dynamic_ResultResponse);
		// Dynamic keys are stored without any prefix. setDynamicId(v, "ResultResponse") and
		// setLabelId(v, "dynamic_ResultResponse") both set R.id.dynamic_ResultResponse.
		dynamicIds.put("ResultHostCode", R.id.dynamic_ResultHostCode);
		dynamicIds.put("TDSList", R.id.dynamic_TDSList);
		dynamicIds.put("TDSDetails", R.id.dynamic_TDSDetails);
		dynamicIds.put("SerialNumber", R.id.dynamic_SerialNumber);
		// Numbered counters follow the same pattern as the labels: "ApplicationCounter8" gives
		// R.id.dynamic_ApplicationCounter_8.
		dynamicIds.put("ApplicationCounter1", R.id.dynamic_ApplicationCounter_1);
		dynamicIds.put("ApplicationCounter2", R.id.dynamic_ApplicationCounter_2);
		dynamicIds.put("ApplicationCounter3", R.id.dynamic_ApplicationCounter_3);
		dynamicIds.put("ApplicationCounter4", R.id.dynamic_ApplicationCounter_4);
		dynamicIds.put("ApplicationCounter5", R.id.dynamic_ApplicationCounter_5);
		dynamicIds.put("ApplicationCounter6", R.id.dynamic_ApplicationCounter_6);
		dynamicIds.put("ApplicationCounter7", R.id.dynamic_ApplicationCounter_7);
		dynamicIds.put("ApplicationCounter8", R.id.dynamic_ApplicationCounter_8);
		dynamicIds.put("PhoneGMTTime", R.id.dynamic_PhoneGMTTime);
		dynamicIds.put("ClientServerTimeShift", R.id.dynamic_ClientServerTimeShift);
		dynamicIds.put("RegistrationIdentifier", R.id.dynamic_RegistrationIdentifier);
		dynamicIds.put("UserIdentifier", R.id.dynamic_UserIdentifier);
		dynamicIds.put("Build", R.id.dynamic_Build);
		// "InstanceList", "LanguageList", "DeviceCode", "Title", "Keys", "Values" and "FreeText"
		// appear only in this map, so setLabelId can reach them only through the "dynamic_"
		// prefix.
		dynamicIds.put("InstanceList", R.id.dynamic_InstanceList);
		dynamicIds.put("LanguageList", R.id.dynamic_LanguageList);
		dynamicIds.put("DeviceCode", R.id.dynamic_DeviceCode);
		dynamicIds.put("Title", R.id.dynamic_Title);
		dynamicIds.put("Keys", R.id.dynamic_Keys);
		dynamicIds.put("Values", R.id.dynamic_Values);
		dynamicIds.put("FreeText", R.id.dynamic_FreeText);

		/*
		"IdentifierEmpty" --> R.id.error_IdentifierEmpty
		"AuthorizationCodeEmpty" --> R.id.error_AuthorizationCodeEmpty
		"AuthorizationCodeInvalid" --> R.id.error_AuthorizationCodeInvalid
		"ActivationDataMissing" --> R.id.error_ActivationDataMissing
		"ActivationDataInconsistent" --> R.id.error_ActivationDataInconsistent
		"ActivationDataIncorrectLength" --> R.id.error_ActivationDataIncorrectLength
		"ActivationDataIncorrectFormat" --> R.id.error_ActivationDataIncorrectFormat
		"EventReactivationCounterIncorrectLength" --> R.id.error_EventReactivationCounterIncorrectLength
		"EventReactivationCounterIncorrectFormat" --> R.id.error_EventReactivationCounterIncorrectFormat
		"EventReactivationCounterInvalid" --> R.id.error_EventReactivationCounterInvalid
		"ActivationPasswordEmpty" --> R.id.error_ActivationPasswordEmpty
		"ActivationPasswordInvalid" --> R.id.error_ActivationPasswordInvalid
		"PasswordWeak" --> R.id.error_PasswordWeak
		"ConfirmationPasswordIncorrect" --> R.id.error_ConfirmationPasswordIncorrect
		"UserIdentifierEmpty" --> R.id.error_UserIdentifierEmpty
		"ChallengeEmpty" --> R.id.error_ChallengeEmpty
		"StaticVectorIncorrectLength" --> R.id.error_StaticVectorIncorrectLength
		"StaticVectorIncorrectFormat" --> R.id.error_StaticVectorIncorrectFormat
		"SerialNumberSuffixEmpty" --> R.id.error_SerialNumberSuffixEmpty
		"SerialNumberSuffixIncorrectLength" --> R.id.error_SerialNumberSuffixIncorrectLength
		"ActivationCodeEmpty" --> R.id.error_ActivationCodeEmpty
		"ActivationCodeIncorrectLength" --> R.id.error_ActivationCodeIncorrectLength
		"ActivationCodeIncorrectFormat" --> R.id.error_ActivationCodeIncorrectFormat
		"ActivationCodeInvalid" --> R.id.error_ActivationCodeInvalid
		"ImageInvalid" --> R.id.error_ImageInvalid
		"ChallengeTooShort" --> R.id.error_ChallengeTooShort
		"ChallengeTooLong" --> R.id.error_ChallengeTooLong
		"PasswordWrong" --> R.id.error_PasswordWrong
		"PasswordCharactersInvalid" --> R.id.error_PasswordCharactersInvalid
		"NewPasswordCharactersInvalid" --> R.id.error_NewPasswordCharactersInvalid
		"OldPasswordCharactersInvalid" --> R.id.error_OldPasswordCharactersInvalid
		"DataField1TooShort" --> R.id.error_DataField1TooShort
		"DataField2TooShort" --> R.id.error_DataField2TooShort
		"DataField3TooShort" --> R.id.error_DataField3TooShort
		"DataField4TooShort" --> R.id.error_DataField4TooShort
		"DataField5TooShort" --> R.id.error_DataField5TooShort
		"DataField6TooShort" --> R.id.error_DataField6TooShort
		"DataField7TooShort" --> R.id.error_DataField7TooShort
		"DataField8TooShort" --> R.id.error_DataField8TooShort
		"DataFieldsNotContiguous" --> R.id.error_DataFieldsNotContiguous
		"DataFieldsCharactersInvalid" --> R.id.error_DataFieldsCharactersInvalid
		"TDSListEmpty" --> R.id.error_TDSListEmpty
		"TDSInvalidDataFields" --> R.id.error_TDSInvalidDataFields
		"TDSInvalidDataFieldsNumber" --> R.id.error_TDSInvalidDataFieldsNumber
		"OldPasswordEmpty" --> R.id.error_OldPasswordEmpty
		"OldPasswordTooShort" --> R.id.error_OldPasswordTooShort
		"NewPasswordEmpty" --> R.id.error_NewPasswordEmpty
		"NewPasswordTooShort" --> R.id.error_NewPasswordTooShort
		"PasswordEmpty" --> R.id.error_PasswordEmpty
		"PasswordTooShort" --> R.id.error_PasswordTooShort
		"ApplicationLocked" --> R.id.error_ApplicationLocked
		"NetworkNotReachable" --> R.id.error_NetworkNotReachable
		"HttpError" --> R.id.error_HttpError
		"InternalValidationError" --> R.id.error_InternalValidationError
		"CouldNotParseHTTPResponse" --> R.id.error_CouldNotParseHTTPResponse
		"CouldNotInitializeServerTime" --> R.id.error_CouldNotInitializeServerTime
		"AutoLaunchError" --> R.id.error_AutoLaunchError
		"AutoLaunchSerialNumberNotFound" --> R.id.error_AutoLaunchSerialNumberNotFound
		"InstanceNameEmpty" --> R.id.error_InstanceNameEmpty
		"InstanceNameAlreadyUsed" --> R.id.error_InstanceNameAlreadyUsed
		"SerialNumberAlreadyActivated" --> R.id.error_SerialNumberAlreadyActivated
		"RootDetection" --> R.id.error_RootDetection
		"InternalError" --> R.id.error_InternalError
		"TokenDerivationNotSupported" --> R.id.error_TokenDerivationNotSupported
		"SVModified" --> R.id.error_SVModified
		"MultiDeviceActivationCryptoApplicationIndexIncorrect" --> R.id.error_MultiDeviceActivationCryptoApplicationIndexIncorrect
		"MultiDeviceLicenseActivationMessageImageNotValid" --> R.id.error_MultiDeviceLicenseActivationMessageImageNotValid
		"MultiDeviceLicenseActivationMessageSignatureNotValid" --> R.id.error_MultiDeviceLicenseActivationMessageSignatureNotValid
		"MultiDeviceLicenseActivationMessageGroupIncorrect" --> R.id.error_MultiDeviceLicenseActivationMessageGroupIncorrect
		"MultiDeviceInstanceActivationMessageImageNotValid" --> R.id.error_MultiDeviceInstanceActivationMessageImageNotValid
		"MultiDeviceInstanceActivationMessageLicenseIncorrect" --> R.id.error_MultiDeviceInstanceActivationMessageLicenseIncorrect
		"MultiDeviceInstanceActivationMessageSignatureNotValid" --> R.id.error_MultiDeviceInstanceActivationMessageSignatureNotValid
		"MultiDeviceInstanceActivationMessageDeviceIdIncorrect" --> R.id.error_MultiDeviceInstanceActivationMessageDeviceIdIncorrect
		"ReplaceInstanceNotPermitted" --> R.id.error_ReplaceInstanceNotPermitted
		"MultiInstanceNotPermitted" --> R.id.error_MultiInstanceNotPermitted
		"CameraMandatory" --> R.id.error_CameraMandatory
		"TransactionMessageImageNotValid" --> R.id.error_TransactionMessageImageNotValid
		"TransactionMessageLicenseIncorrect" --> R.id.error_TransactionMessageLicenseIncorrect
		"TransactionMessageSignatureNotValid" --> R.id.error_TransactionMessageSignatureNotValid
		"TransactionMessageNotValid" --> R.id.error_TransactionMessageNotValid
		"TransactionMessageCryptoApplicationIndexIncorrect" --> R.id.error_TransactionMessageCryptoApplicationIndexIncorrect
		"DeactivateMessageLicenseIncorrect" --> R.id.error_DeactivateMessageLicenseIncorrect
		"DeactivateMessageSignatureNotValid" --> R.id.error_DeactivateMessageSignatureNotValid
		"DeactivateMessageInstanceIncorrect" --> R.id.error_DeactivateMessageInstanceIncorrect
		"DeactivateMessageNotValid" --> R.id.error_DeactivateMessageNotValid
		*/
		errorIds.put("IdentifierEmpty", R.id.error_IdentifierEmpty);
		// Error keys are a separate namespace, so a string such as "InternalError" is matched only
		// by setErrorId. Passing it to setLabelId finds nothing.
		errorIds.put("AuthorizationCodeEmpty", R.id.error_AuthorizationCodeEmpty);
		errorIds.put("AuthorizationCodeInvalid", R.id.error_AuthorizationCodeInvalid);
		errorIds.put("ActivationDataMissing", R.id.error_ActivationDataMissing);
		errorIds.put("ActivationDataInconsistent", R.id.error_ActivationDataInconsistent);
		errorIds.put("ActivationDataIncorrectLength", R.id.error_ActivationDataIncorrectLength);
		errorIds.put("ActivationDataIncorrectFormat", R.id.error_ActivationDataIncorrectFormat);
		errorIds.put("EventReactivationCounterIncorrectLength", R.id.error_EventReactivationCounterIncorrectLength);
		errorIds.put("EventReactivationCounterIncorrectFormat", R.id.error_EventReactivationCounterIncorrectFormat);
		errorIds.put("EventReactivationCounterInvalid", R.id.error_EventReactivationCounterInvalid);
		errorIds.put("ActivationPasswordEmpty", R.id.error_ActivationPasswordEmpty);
		errorIds.put("ActivationPasswordInvalid", R.id.error_ActivationPasswordInvalid);
		errorIds.put("PasswordWeak", R.id.error_PasswordWeak);
		errorIds.put("ConfirmationPasswordIncorrect", R.id.error_ConfirmationPasswordIncorrect);
		errorIds.put("UserIdentifierEmpty", R.id.error_UserIdentifierEmpty);
		errorIds.put("ChallengeEmpty", R.id.error_ChallengeEmpty);
		errorIds.put("StaticVectorIncorrectLength", R.id.error_StaticVectorIncorrectLength);
		errorIds.put("StaticVectorIncorrectFormat", R.id.error_StaticVectorIncorrectFormat);
		errorIds.put("SerialNumberSuffixEmpty", R.id.error_SerialNumberSuffixEmpty);
		errorIds.put("SerialNumberSuffixIncorrectLength", R.id.error_SerialNumberSuffixIncorrectLength);
		errorIds.put("ActivationCodeEmpty", R.id.error_ActivationCodeEmpty);
		errorIds.put("ActivationCodeIncorrectLength", R.id.error_ActivationCodeIncorrectLength);
		errorIds.put("ActivationCodeIncorrectFormat", R.id.error_ActivationCodeIncorrectFormat);
		errorIds.put("ActivationCodeInvalid", R.id.error_ActivationCodeInvalid);
		errorIds.put("ImageInvalid", R.id.error_ImageInvalid);
		errorIds.put("ChallengeTooShort", R.id.error_ChallengeTooShort);
		errorIds.put("ChallengeTooLong", R.id.error_ChallengeTooLong);
		errorIds.put("PasswordWrong", R.id.error_PasswordWrong);
		errorIds.put("PasswordCharactersInvalid", R.id.error_PasswordCharactersInvalid);
		errorIds.put("NewPasswordCharactersInvalid", R.id.error_NewPasswordCharactersInvalid);
		errorIds.put("OldPasswordCharactersInvalid", R.id.error_OldPasswordCharactersInvalid);
		// The eight per-field length errors are keyed "DataField1TooShort" to
		// "DataField8TooShort", with the digit inside the key and no underscore in the resource
		// name.
		errorIds.put("DataField1TooShort", R.id.error_DataField1TooShort);
		errorIds.put("DataField2TooShort", R.id.error_DataField2TooShort);
		errorIds.put("DataField3TooShort", R.id.error_DataField3TooShort);
		errorIds.put("DataField4TooShort", R.id.error_DataField4TooShort);
		errorIds.put("DataField5TooShort", R.id.error_DataField5TooShort);
		errorIds.put("DataField6TooShort", R.id.error_DataField6TooShort);
		errorIds.put("DataField7TooShort", R.id.error_DataField7TooShort);
		errorIds.put("DataField8TooShort", R.id.error_DataField8TooShort);
		errorIds.put("DataFieldsNotContiguous", R.id.error_DataFieldsNotContiguous);
		errorIds.put("DataFieldsCharactersInvalid", R.id.error_DataFieldsCharactersInvalid);
		errorIds.put("TDSListEmpty", R.id.error_TDSListEmpty);
		errorIds.put("TDSInvalidDataFields", R.id.error_TDSInvalidDataFields);
		errorIds.put("TDSInvalidDataFieldsNumber", R.id.error_TDSInvalidDataFieldsNumber);
		errorIds.put("OldPasswordEmpty", R.id.error_OldPasswordEmpty);
		errorIds.put("OldPasswordTooShort", R.id.error_OldPasswordTooShort);
		errorIds.put("NewPasswordEmpty", R.id.error_NewPasswordEmpty);
		errorIds.put("NewPasswordTooShort", R.id.error_NewPasswordTooShort);
		errorIds.put("PasswordEmpty", R.id.error_PasswordEmpty);
		errorIds.put("PasswordTooShort", R.id.error_PasswordTooShort);
		errorIds.put("ApplicationLocked", R.id.error_ApplicationLocked);
		errorIds.put("NetworkNotReachable", R.id.error_NetworkNotReachable);
		errorIds.put("HttpError", R.id.error_HttpError);
		errorIds.put("InternalValidationError", R.id.error_InternalValidationError);
		errorIds.put("CouldNotParseHTTPResponse", R.id.error_CouldNotParseHTTPResponse);
		errorIds.put("CouldNotInitializeServerTime", R.id.error_CouldNotInitializeServerTime);
		errorIds.put("AutoLaunchError", R.id.error_AutoLaunchError);
		errorIds.put("AutoLaunchSerialNumberNotFound", R.id.error_AutoLaunchSerialNumberNotFound);
		errorIds.put("InstanceNameEmpty", R.id.error_InstanceNameEmpty);
		errorIds.put("InstanceNameAlreadyUsed", R.id.error_InstanceNameAlreadyUsed);
		errorIds.put("SerialNumberAlreadyActivated", R.id.error_SerialNumberAlreadyActivated);
		errorIds.put("RootDetection", R.id.error_RootDetection);
		errorIds.put("InternalError", R.id.error_InternalError);
		errorIds.put("TokenDerivationNotSupported", R.id.error_TokenDerivationNotSupported);
		errorIds.put("SVModified", R.id.error_SVModified);
		// The long message-validation keys must be passed in full. Lookup uses whole-string
		// equality, with no prefix or partial matching.
		errorIds.put("MultiDeviceActivationCryptoApplicationIndexIncorrect", R.id.error_MultiDeviceActivationCryptoApplicationIndexIncorrect);
		errorIds.put("MultiDeviceLicenseActivationMessageImageNotValid", R.id.error_MultiDeviceLicenseActivationMessageImageNotValid);
		errorIds.put("MultiDeviceLicenseActivationMessageSignatureNotValid", R.id.error_MultiDeviceLicenseActivationMessageSignatureNotValid);
		errorIds.put("MultiDeviceLicenseActivationMessageGroupIncorrect", R.id.error_MultiDeviceLicenseActivationMessageGroupIncorrect);
		errorIds.put("MultiDeviceInstanceActivationMessageImageNotValid", R.id.error_MultiDeviceInstanceActivationMessageImageNotValid);
		errorIds.put("MultiDeviceInstanceActivationMessageLicenseIncorrect", R.id.error_MultiDeviceInstanceActivationMessageLicenseIncorrect);
		errorIds.put("MultiDeviceInstanceActivationMessageSignatureNotValid", R.id.error_MultiDeviceInstanceActivationMessageSignatureNotValid);
		errorIds.put("MultiDeviceInstanceActivationMessageDeviceIdIncorrect", R.id.error_MultiDeviceInstanceActivationMessageDeviceIdIncorrect);
		errorIds.put("ReplaceInstanceNotPermitted", R.id.error_ReplaceInstanceNotPermitted);
		errorIds.put("MultiInstanceNotPermitted", R.id.error_MultiInstanceNotPermitted);
		errorIds.put("CameraMandatory", R.id.error_CameraMandatory);
		errorIds.put("TransactionMessageImageNotValid", R.id.error_TransactionMessageImageNotValid);
		errorIds.put("TransactionMessageLicenseIncorrect", R.id.error_TransactionMessageLicenseIncorrect);
		errorIds.put("TransactionMessageSignatureNotValid", R.id.error_TransactionMessageSignatureNotValid);
		errorIds.put("TransactionMessageNotValid", R.id.error_TransactionMessageNotValid);
		errorIds.put("TransactionMessageCryptoApplicationIndexIncorrect", R.id.error_TransactionMessageCryptoApplicationIndexIncorrect);
		errorIds.put("DeactivateMessageLicenseIncorrect", R.id.error_DeactivateMessageLicenseIncorrect);
		errorIds.put("DeactivateMessageSignatureNotValid", R.id.error_DeactivateMessageSignatureNotValid);
		errorIds.put("DeactivateMessageInstanceIncorrect", R.id.error_DeactivateMessageInstanceIncorrect);
		errorIds.put("DeactivateMessageNotValid", R.id.error_DeactivateMessageNotValid);

		/*
		"popup_biometricSensorActivation" --> R.id.popup_biometricSensorActivation
		"popup_biometricSensorDeactivation" --> R.id.popup_biometricSensorDeactivation
		"popup_deactivation" --> R.id.popup_deactivation
		"popup_deleteInstance" --> R.id.popup_deleteInstance
		"popup_dpplusEnable" --> R.id.popup_dpplusEnable
		"popup_replaceInstance" --> R.id.popup_replaceInstance
		"popup_tdsChoice" --> R.id.popup_tdsChoice
		*/
		popupIds.put("popup_biometricSensorActivation", R.id.popup_biometricSensorActivation);
		// Every popup key keeps its "popup_" prefix, unlike the dynamic keys. The key string and
		// the resource name are identical.
		popupIds.put("popup_biometricSensorDeactivation", R.id.popup_biometricSensorDeactivation);
		popupIds.put("popup_deactivation", R.id.popup_deactivation);
		popupIds.put("popup_deleteInstance", R.id.popup_deleteInstance);
		popupIds.put("popup_dpplusEnable", R.id.popup_dpplusEnable);
		popupIds.put("popup_replaceInstance", R.id.popup_replaceInstance);
		popupIds.put("popup_tdsChoice", R.id.popup_tdsChoice);
	}

	/**
	 * Sets a caption TextView's id from the caption map. The && checks containsKey first, so the
	 * map is still queried when view is null. Because neither outcome writes anything, a null view
	 * or an unknown key both end in a silent no-op.
	 */
	public static void setTitleFieldId(TextView view, int id) {
		if (titleFieldIds.containsKey(id) && view != null) {
			// get returns Object under the raw Map type, so the cast to Integer is needed before
			// auto-unboxing to the int that setId takes. The preceding containsKey check
			// guarantees an entry exists, and every stored value is an R id, so the unboxing does
			// not see null.
			view.setId((Integer)titleFieldIds.get(id));
		}
	}

	/**
	 * Restricted to EditText, so only input widgets receive these ids. For example,
	 * setFieldId(edit, 14) gives R.id.field_confirmation_password, and setFieldId(edit, 16) leaves
	 * edit unchanged.
	 */
	public static void setFieldId(EditText view, int id) {
		if (fieldIds.containsKey(id) && view != null) {
			view.setId((Integer)fieldIds.get(id));
		}
	}

	/**
	 * Accepts any View, so a whole screen container can be tagged. The result comes from viewIds
	 * alone; key 5 yields R.id.view_eula, and setId replaces whatever id the view had.
	 */
	public static void setViewId(View view, int id) {
		if (viewIds.containsKey(id) && view != null) {
			view.setId((Integer)viewIds.get(id));
		}
	}

	/**
	 * Same pattern against the command map. A caller building the nth action control passes
	 * 100+n-1; the seventh action therefore passes 106 and receives R.id.command_action_7.
	 */
	public static void setCommandId(View view, int id) {
		if (commandIds.containsKey(id) && view != null) {
			view.setId((Integer)commandIds.get(id));
		}
	}

	// Ids prefixed with "dynamic_" resolve through the dynamic map, all others through the label map.
	public static void setLabelId(View view, String id) {
		// Unlike the other setters, this checks id for null before any map access. That check
		// matters because the next step calls startsWith on id, which would throw on null.
		if (view != null && id != null) {
			if (id.startsWith("dynamic_")) {
				// String.replace removes every occurrence of "dynamic_", not only the leading one;
				// "dynamic_Build" becomes "Build". No registered key contains "dynamic_", so a
				// string with it elsewhere still finds no entry.
				String dynamicIdShort = id.replace("dynamic_", "");
				// There is no fallback to the label map. "dynamic_ProviderInfo" strips to
				// "ProviderInfo", which the dynamic map lacks, so the view is left as is even
				// though labelIds has that key.
				if (dynamicIds.containsKey(dynamicIdShort)) {
					view.setId((Integer)dynamicIds.get(dynamicIdShort));
				}
			}
			else if (labelIds.containsKey(id)) {
				// Keys without the prefix go to the label map unchanged, so "Build" gives
				// R.id.label_Build here, while "dynamic_Build" above gives R.id.dynamic_Build.
				view.setId((Integer)labelIds.get(id));
			}
		}
	}

	/**
	 * Takes the bare dynamic key with no prefix; "dynamic_Build" passed here matches nothing. A
	 * null id reaches HashMap.containsKey, which returns false because no null key was stored, so
	 * nothing happens.
	 */
	public static void setDynamicId(View view, String id) {
		if (dynamicIds.containsKey(id) && view != null) {
			view.setId((Integer)dynamicIds.get(id));
		}
	}

	/**
	 * Looks only in the error map. A key registered elsewhere, such as "SerialNumber", finds
	 * nothing here and leaves the view's id unchanged.
	 */
	public static void setErrorId(View view, String id) {
		if (errorIds.containsKey(id) && view != null) {
			view.setId((Integer)errorIds.get(id));
		}
	}

	/**
	 * Looks only in the popup map and expects the full prefixed key. setPopupId(v,
	 * "popup_deleteInstance") sets R.id.popup_deleteInstance, while "deleteInstance" alone is
	 * ignored.
	 */
	public static void setPopupId(View view, String id) {
		if (popupIds.containsKey(id) && view != null) {
			view.setId((Integer)popupIds.get(id));
		}
	}

}
