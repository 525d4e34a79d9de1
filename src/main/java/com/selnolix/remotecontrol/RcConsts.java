package com.selnolix.remotecontrol;

public class RcConsts
{
    private RcConsts() {} // non-instantiable
    
    public final static String   PROTOCOL_VERSION =   "PROTOCOL_VER_";
    public final static String   PROTOCOL_VERSION_2 =   PROTOCOL_VERSION+"2";
    
    public final static int      SRV_PORT = 31337;
    
    public final static int      DISCOVER_PORT = 31338;
    public final static int      FRAME_BUF_TX_PORT = 31339;
    
    public final static String   REGISTERED_LOGIN = "RC_REGISTERED";
    public final static String   ANONYMOUSE_LOGIN = "RC_ANONYMOUSE";
    public final static String   NEW_FB_USER = "RC_NEW_FB_USER";
    public final static String   ABORT_LOGIN = "ABORT_LOGIN";
    
    public final static int      STB_MAX_DATA_PACKET_SIZE = 128;
    
    public final static int      CTL_PAIR_REQ = 100;
    public final static int      CTL_PAIR_REPLY = 101;
    
    public final static int      CTL_LOGON_INFO_REQ = 102;
    public final static int      CTL_LOGON_INFO_REPLY = 103;
    
    public final static int      CTL_CONN_ESTABLISHED = 104;
    public final static int      CTL_CONN_FAILED = 105;
    
    public final static int      CTL_UI_MOVE_EVT_HANDLED = 106;
    public final static int      CTL_START_FRAME_BUF_TX = 107;
    public final static int      CTL_STOP_FRAME_BUF_TX = 108;
    
    public final static int      CTL_START_SOCIAL = 109;
    public final static int      CTL_START_MENU = 110;
    public final static int      CTL_START_NOTIF = 111;
    public final static int      CTL_START_USERS = 112;
    
    public final static int      CTL_REGISTERED_LOGON_REQ = 113;
    public final static int      CTL_LOGGED_ON_NOTIF      = 114;
    public final static int      CTL_LOGGED_OFF_NOTIF     = 115;
    
    
    public final static int      CTL_START_VOD = 121;
    public final static int      CTL_START_EPG = 122;
    public final static int      CTL_START_SEARCH = 123;
    public final static int      CTL_START_WATCH_APPS = 124;
    public final static int      CTL_START_COLLAGE = 125;
        
    public final static int      CTL_CHANNEL_UP = 126;
    public final static int      CTL_CHANNEL_DOWN = 127;
    
    public final static int      CTL_TOGGLE_ON_OFF = 128;
    
    public final static int      CTL_START_SETTINGS = 130;
    
    public final static int      CTL_FAV_CHANNEL_UP = 131;
    public final static int      CTL_FAV_CHANNEL_DOWN = 132;
    
    public final static int      CTL_CONN_ENDED = 200;
    public final static int      CTL_CONN_KEEP_ALIVE = 201;
    public final static int      CTL_CLOSE_CONNECTION =202;
    public final static int      CTL_NO_INTERNET = 203;
    public final static int      CTL_DESTROY_CONNECTION = 300;
    
    public final static int      CTL_RESERVED_OP_CODES_RANGE = 400;
    
    public final static int      FLY_MOUSE_EVT = 2; 
    public final static int      POINTER_EVT = 1;
    public final static int      KEY_EVT = 0;
    public final static int      CHAR_EVT = 120;
    public final static int      NUMPAD_EVT = 129;
    
    public final static int      KEY_ACTION_DOWN = 0;
    public final static int      KEY_ACTION_UP = 1;
    
    public final static int      META_SHIFT_ON = 1;
    public final static int      META_ALT_ON = 2;
    
    public final static int      KEY_CODE_F1 = 131;
    
    public final static int      KEEP_ALIVE_TIMEOUT = 8000; 
    public final static int      KEEP_ALIVE_INTERVAL = 1000;
}
