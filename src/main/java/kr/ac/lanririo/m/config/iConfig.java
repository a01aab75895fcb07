package kr.ac.lanririo.m.config;

/**
 * Build-wide constants shared by the networking and WebView code.
 */
public interface iConfig {
    /**
     * 디버깅 모드
     **/
    boolean DEBUG_MODE = false;
    /**
     * 메인 화면 경고창 표시 여부
     **/
    boolean DISPLAY_POPUPDIALOG = true;
    /**
     * GPS 기능 사용 여부
     **/
    boolean ENABLE_LOCATION = false;
    /**
     * package 설정
     **/
    String APP_PACKAGE_NAME = "kr.ac.lanririo.m";
    /**
     * 다국어 값 적용을 파일
     **/
    String LOCALIZE_FILE_NAME = "multilingualData.js";
    /**
     * 특정도메인내에서 in app 이 아닌 이외의 처리를 위한 keyworld store.
     **/
    String MAIN_DOMAIN = "univs.example";
    String NEWS_DOMAIN = "campusnews.example";

    /**
     * App 테마
     **/
    int APP_THEME = 2;

    /**
     * Application version number used by the app.
     */
    int APP_VERSION = 14; //앱 버전 정보

    String MAIN_URL = "https://m.campus.example";
    String HOMEPAGE_URL = "www.univs.example";
    String APP_CONFIG_URL = MAIN_URL + "/native/appInitialData.json";
    String APP_LOCALIZE_URL = MAIN_URL + "/resources/app/" + LOCALIZE_FILE_NAME;
    /**
     * Timeout value in milliseconds.
     */
    int TIMEOUT = 5000;
    String NATIVE_WEB_BROWSER_URL = "portal.univs.example/applink";
    int NOTIFICATION_NUM = 12321315;
    String PACKAGE_PATH = "/data/data/" + APP_PACKAGE_NAME + "/";
    String PACKAGE_PATH_LOCALIZE = PACKAGE_PATH + "localize" + "/";
    String LOGIN_URI = "/login.page";
    String DETAIL_URL = "/native/pushDetail.page";

    // host part of MAIN_URL
    String SPECIAL_WEBVIEW_FILTER = MAIN_URL.substring(8);

}
