/*
 * Names the request type strings that Async4Database switches on to choose form fields, dialog
 * text and the reply handler.
 */
package net.f425.android.partner.saya;

public class CommandTypeList {

	public static final String TEST = "test";
	public static final String VERSION = "version";
	public static final String ID = "id";
	/**
	 * Not a case in Async4Database, so it takes the default five-parameter path.
	 */
	public static final String COMMAND = "command";
	public static final String INQUIRY = "inquiry";
	public static final String NEWS_LIST = "news_list";
	public static final String NEWS_LOG = "news_log";
	public static final String EVALUATION = "evaluation";
	public static final String LEVEL = "level";
	public static final String INFO = "info";
	public static final String UPDATE_INFO = "update_info";

}
