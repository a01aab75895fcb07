/*
 * Holds a server JSON response for Gson, with @SerializedName binding each JSON key to a public
 * field. The top level carries status, command, error_message and a nested Data object. Data
 * gathers the fields used by the different commands, so one response fills only some of them and
 * leaves the rest null or 0. Both levels override toString to give a one-line text dump.
 */
package kr.ac.lanririo.m.dao;

import com.google.gson.annotations.SerializedName;

/**
 *
 * NativeのWebView用JavaScriptを外部Domainから実行する為のResponseObject
 *
 */
public class ToNativeObject {

    /** status **/
    @SerializedName("status")
    public int status;

    /** command: JSでのNativeコマンド **/
    @SerializedName("command")
    public int command;

    /** error message**/
    @SerializedName("error_message")
    public String error_message;

    /** response result data**/
    @SerializedName("data")
    public Data data = new Data();

    @Override
    public String toString() {
        // data starts as an empty Data, so the dump shows its fields even before deserialization,
        // and shows null only if data was set to null.
        return "ToNativeObject [status=" + status + ", command=" + command
                + ", error_message=" + error_message + ", data="
                + data + "]";
    }


    /**
     * Gson fills this from the object under the data key; keys missing from a reply leave their
     * fields at null or 0.
     */
    public static class Data{

        //login
        @SerializedName("view_index")
        public int view_index;
        @SerializedName("sosok_name")
        public String sosok_name;
        @SerializedName("jikwi_gb_nm")
        public String jikwi_gb_nm;
        @SerializedName("hakwi_gubun_nm")
        public String hakwi_gubun_nm;
        @SerializedName("daehak_name")
        public String daehak_name;
        @SerializedName("user_gb")
        public String user_gb;
        @SerializedName("kor_name")
        public String kor_name;
        /**
         * gaein_no and user_gb are bound to differently spelled keys than gaeinNo and userGb
         * below, so a reply that uses one spelling leaves the other pair unset.
         */
        @SerializedName("gaein_no")
        public String gaein_no;
        @SerializedName("phone")
        public String phone;

        @SerializedName("barcode_state")
        public String barcode_state;

        @SerializedName("success")
        public String success;

        @SerializedName("message")
        public String message;
        @SerializedName("membershipCard")
        public String membershipCard;

        @SerializedName("goMain")
        public String goMain;


        //push_ 푸쉬
        @SerializedName("push_count")
        public int push_count;


        @SerializedName("goLogin")
        public String goLogin;

        //open_url
        @SerializedName("url")
        public String url;

        //language  - 언어 change
        @SerializedName("lang")
        public String lang;

        @SerializedName("gaeinNo")
        public String gaeinNo;

        @SerializedName("keyNm")
        public String keyNm;

        @SerializedName("userId")
        public String userId;

        @SerializedName("userGb")
        public String userGb;

        /**
         * Lists the fields up to goLogin but leaves out gaeinNo, keyNm, userId and userGb, so
         * those never appear in the dump.
         */
        @Override
        public String toString() {
            return "Data [view_index=" + view_index + ", sosok_name="
                    + sosok_name + ", jikwi_gb_nm=" + jikwi_gb_nm
                    + ", hakwi_gubun_nm=" + hakwi_gubun_nm + ", daehak_name="
                    + daehak_name + ", user_gb=" + user_gb + ", kor_name="
                    + kor_name + ", gaein_no=" + gaein_no + ", phone="
                    + phone + ", barcode_state=" + barcode_state
                    + ", success=" + success + ", message=" + message
                    + ", membershipCard=" + membershipCard + ", goMain="
                    + goMain + ", url=" + url + ", lang=" + lang
                    + ", push_count=" + push_count + ", goLogin=" + goLogin
                    + "]";
        }
    }
}
