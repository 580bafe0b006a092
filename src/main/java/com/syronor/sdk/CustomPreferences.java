/*
 * Constant preference key names, each mostly paired with a default value for callers to pass when
 * reading. It also holds fixed option values for tunnel mode and transport. Reading code pairs a
 * key with its default itself, so changing a default here changes behaviour only where the
 * constant is used.
 */
package com.syronor.sdk;

/**
 * Preference keys and their default values.
 */
public final class CustomPreferences {
	


    

        
	
	public final static String service_name = "service_name";
  public final static String service_name_default = "Sip Service";
	
	public final static String sip_sdk_name = "sip_sdk_name";
  public final static String sip_sdk_name_default = "Sip Sdk";
	
	public final static String today_date_format = "today_date_format";
	public final static String today_date_format_default = "HH:mm";
	
	/**
	 * The field name lacks a letter, but the stored key is "sync_account_name". Always look this
	 * setting up through this constant rather than by retyping the field name.
	 */
	public final static String syn_account_name = "sync_account_name";
	public final static String syn_account_name_default = "sip contacts";


	public final static String use_sip_friend = "use_sip_friend";
	public final static boolean use_sip_friend_default = false;
	
	
	public final static String use_sip_tag = "use_sip_tag";
	public final static boolean use_sip_tag_default = true;
	
	public final static String unread_messages = "unread_messages";

        public final static String unread_messages_default = "%i unread messages";

	
	public final static String addressbook_label = "addressbook_label";

        public final static String addressbook_label_default = "sip sdk";
	
	
	public final static String sync_mimetype = "sync_mimetype";

	/**
	 * The default follows Android's vnd.android.cursor.item/ form for a single-row MIME type, so
	 * contact data rows written with it can be found by this type.
	 */
	public final static String sync_mimetype_default = "vnd.android.cursor.item/com.sipsdk.profile";
	

	public final static String sync_account_type = "sync_account_type";
	/**
	 * Default account type paired with the sync account name above.
	 */
	public final static String sync_account_type_default = "com.sipsdk";
	
	//Debug page
	
	public final static String disable_every_log = "disable_every_log";
	/**
	 * Defaults to false, so logging stays on unless this is set.
	 */
	public final static boolean disable_every_log_default = false;

	
	public final static String kill_service_with_task_manager = "kill_service_with_task_manager";
	public final static boolean kill_service_with_task_manager_default = false;
	
	//Call
	public final static String enable_call_notification = "enable_call_notification";
	/**
	 * Defaults to true, so call notifications show unless turned off.
	 */
	public final static boolean enable_call_notification_default = true;
	
	public final static String auto_answer_calls = "auto_answer_calls";
	public final static boolean auto_answer_calls_default = false;
	
	public final static String allow_ringing_while_early_media = "allow_ringing_while_early_media";
	public final static boolean allow_ringing_while_early_media_default = true;
	
	public final static String use_sipcore_ringing = "use_sipcore_ringing";
	public final static boolean use_sipcore_ringing_default = false;
		
	
	//Chat
	
	public final static String disable_chat = "disable_chat";
	/**
	 * Defaults to true, so chat is off until something stores false. CustomPrefManager.disableChat
	 * writes this same key.
	 */
	public final static boolean disable_chat_default = true;
	
	
	public final static String disable_chat_message_notification = "disable_chat_message_notification";
	/**
	 * The default's field name is spelled "defalut"; refer to it exactly as written.
	 */
	public final static boolean disable_chat_message_notification_defalut = true;
	
	

	public final static String forbid_self_call = "forbid_self_call";
	public final static boolean forbid_self_call_default = false;
	
	
	
	/**
	 * These three are values the tunnel mode setting may hold, not preference keys, so there is no
	 * default paired with them.
	 */
	public final static String sip_sdk_tunnel_mode_always = "always";
	public final static String sip_sdk_tunnel_mode_3G_only = "3G_only";
	public final static String sip_sdk_tunnel_mode_auto = "auto";

        /**
         * Transport names stored as setting values; as plain strings they compare
         * case-sensitively.
         */
        public final static String sip_sdk_transport_tcp = "TCP";
        public final static String sip_sdk_transport_udp = "UDP";
	public final static String sip_sdk_transport_tls = "TLS";




	/**
	 * A key with no default constant; callers must supply their own fallback when reading it.
	 */
	public static final String pref_first_time_sipsdk_chat_storage = "pref_first_time_sipsdk_chat_storage";
}
