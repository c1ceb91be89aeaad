/*
 * Holds the mutable static endpoints and timeout values that the client code reads when fetching a
 * session ID over HTTPS and opening the RTMP connection.
 */
package bbin.mobile.i0001;

/**
 * System Config
 */
public class Config {
    public static String TOKEN_API_URL = "https://192.168.200.237/web/app.php/hall/token/api";
    /**
     * Example02 fetches this URL and reads data.sid from the JSON reply as the login session ID.
     */
    public static String LOGIN_API_URL = "https://game-admin.example/amfphp/json.php/Client.login/player01/YOUR_PASSWORD/6";
    public static String RTMP_URL = "rtmp://203.0.113.5:1935/SlotMachine";
    public static String ITALKING_SOCKET_URL = "https://192.168.200.236:8085";

    public static Integer HTTP_TIMEOUT = 5000;
    public static Integer HTTP_PORT = 80;
    public static Integer HTTPS_PORT = 443;

    public static Integer SOCKET_TIMEOUT = 2000;
}
