/*
 * String constants shared by the console servlet, its handlers and its pages: request parameter
 * names, request attribute names, state keys, command codes and JSP file names. INFROMJSP names
 * are read from incoming parameters, OUTTOJSP names are set as request attributes for the page,
 * CMD values are matched against the cmd parameter, and JSP_DISPLAY names carry the data loaded
 * for display.
 */
package net.galnevan.console;

public class ConsoleDefs
{
  public static final String TXT_LOGFILE = "logfile";
  public static final String TXT_LOGLEVEL = "loglevel";
  
  public static final String OUTTOJSP_ERRORSTRING = "erst";			//error message from java, set as a request attribute
  public static final String OUTTOJSP_MESSAGESTRING = "msst";		//ok message from java, set as a request attribute
  
  /**
   * State key and request attribute naming the page shown inside the base page; the servlet uses
   * console_main.jsp when it is absent.
   */
  public static final String OUTPUT_SUBPAGE = "osp";	           			// sub page shown inside the base page
  /**
   * State key; when it names an allowed section, the servlet includes that JSP on its own instead
   * of the base page.
   */
  public static final String OUTPUT_SECTION = "os";	           			// jsp section included directly
  public static final String JSP_ERROR = "errorpage.jsp";
  public static final String JSP_BASEPAGE = "basepage.jsp";
  /**
   * Marker value for either output key that makes the servlet include no JSP at all.
   */
  public static final String JSP_NONE = "pnone";
  public static final String JSP_ERRORSECTION = "errorsection.jsp";

  public static final String SUBPAGE_MAIN = "console_main.jsp";

	public static final String JSP_ZEN_INFO = "zeninfo.jsp";
  
	/**
	 * Parameter carrying the encoded state back from the page.
	 */
	public static final String INFROMJSP_STATESTR = "statestringin";
  /**
   * Attribute holding the re-encoded state after a request has been processed.
   */
  public static final String OUTTOJSP_STATESTR = "statestringout";
  public static final String OUTTOJSP_STATE = "state";
    
	public static final String TXT_CMD = "cmd";
  public static final String TXT_DAT1 = "dat1";
  public static final String TXT_DAT2 = "dat2";
  
  public static final String TXT_DEFAULT_ENCODING = "ISO-8859-1";
    
	public static final String INFROMJSP_CMD = TXT_CMD;			//text that appears in the html page for ease of renaming.
  public static final String INFROMJSP_DAT1 = TXT_DAT1;
  public static final String INFROMJSP_DAT2 = TXT_DAT2;
  
  /**
   * Used by the servlet when the request has no cmd parameter.
   */
  public static final String  CMD_MAIN = "main";
  public static final String CMD_SHOWZENSTATUS = "zstat";

  
  public static final String CMD_ADDZONE = "az";
  public static final String CMD_DELETEZONE = "dz";
  public static final String CMD_UPDATE_NAME_EMAIL = "une";
  public static final String CMD_UPDATE_PORT = "up";
  public static final String CMD_UPDATE_CONNECTIONS = "uc";
  public static final String CMD_UPDATE_DEBUGGING = "ud";
  public static final String CMD_DELETE_REGISTERED_APP = "dra";
    
  /**
   * List filled by the status command.
   */
  public static final String JSP_DISPLAY_CONNETED_LIST = "dcl";		//this is an arraylist meant for servicing by the local jsp via jstl tags
  
  public static final String JSP_DISPLAY_ZONE_LIST = "dzl";
  public static final String JSP_DISPLAY_NAME = "dn";
  public static final String JSP_DISPLAY_EMAIL = "de";
  public static final String JSP_DISPLAY_PORT = "dp";
  public static final String JSP_DISPLAY_MIN_CONNECTIONS = "mnc";
  public static final String JSP_DISPLAY_MAX_CONNECTIONS = "mxc";
  public static final String JSP_DISPLAY_DEBUGGING = "db";
  public static final String JSP_DISPLAY_REGISTERED_APPS = "ra";
  
  /**
   * Form field names that MainFunctions reads from the request parameters.
   */
  public static final String TXT_ZONELISTSELECT = "zonelistselect";
  public static final String TXT_ADDZONENAME = "azn";
  public static final String TXT_NAME = "name";
  public static final String TXT_EMAIL = "email";
  public static final String TXT_PORT = "port";
  public static final String TXT_MINCONNECTIONS = "minconn";
  public static final String TXT_MAXCONNECTIONS = "maxconn";
  public static final String TXT_DEBUGGING= "dbg";
}
