/*
 * A four-digit lock screen. Each of four single-character fields, once filled, moves focus on
 * through a step counter, and the fourth completes the entry, which is encrypted, hex-encoded and
 * compared with the value stored in shared preferences. A match clears the saved fail count and
 * lockout time, sets the two lock flags to true and closes the screen. A miss counts a failure,
 * and half a second later a handler clears the fields; on every fifth failure it also starts a
 * one-second countdown that keeps them disabled. The fail count and remaining seconds are saved on
 * Back and on destroy and restored in onCreate, so a lockout resumes at the next opening.
 */
package kr.ac.lanririo.m;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.util.helper.Crypt;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

public class PasswordCheckActivity extends Activity implements TextView.OnEditorActionListener  {

  /**
   * Fields 01 to 04 hold the digits; 05 only takes focus while the other four are disabled during
   * a lockout.
   */
  EditText pwdEdi_01,pwdEdi_02,pwdEdi_03,pwdEdi_04,pwdEdi_05;
  InputMethodManager imm;
  TextView txt_pwd_userinfo, txt_pwd_maintitle, txt_pwd_subinfo;
  
  String password   =  null;
  String encryptpw  =  null;
  
  View passwd_title;
  
  LinearLayout passwordviewbackground;
  
  int passwordOnOff;

  /**
   * The stored encrypted password, read again at each completed entry.
   */
  String savedPassword = "";
  Crypt mcrypt = new Crypt();
  private Handler mH;
  Boolean flag = null;
  int pwType = 2;
  /**
   * Step counter from 0 to 3 for the field awaiting a digit; each one-character change advances
   * it, and every reset sets it back to 0.
   */
  int next_char    =  0;
  /**
   * Wrong entries counted across openings; each multiple of 5 triggers a lockout of count/5
   * minutes.
   */
  int pwfail_count =  0;
  /**
   * Seconds left in the current lockout; while positive, touches keep the fields disabled and exit
   * saves the value.
   */
  int timer_sec    =  0;
  /**
   * Set only when onCreate restores a saved lockout, so the next reset resumes that time instead
   * of applying the 5-failure rule.
   */
  Boolean failhistory =  false;
  private final Handler handler =  new Handler();

  /**
   * The running countdown task, kept so Update and onDestroy can cancel it; null until the first
   * lockout starts.
   */
  private TimerTask second;
  
  Localization localization =  new Localization();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.password_lock);
    pwdEdi_01     =      (EditText)  findViewById(R.id.passwd1);
    pwdEdi_02     =      (EditText)  findViewById(R.id.passwd2);
    pwdEdi_03     =      (EditText)  findViewById(R.id.passwd3);
    pwdEdi_04     =      (EditText)  findViewById(R.id.passwd4);
    pwdEdi_05     =      (EditText)  findViewById(R.id.passwd5);
    txt_pwd_userinfo=    (TextView) findViewById(R.id.txt_pwd_userinfo);
    txt_pwd_maintitle=    (TextView) findViewById(R.id.txt_pwd_maintitle);
    txt_pwd_subinfo=    (TextView) findViewById(R.id.txt_pwd_subinfo);
    
    passwordviewbackground = (LinearLayout) findViewById(R.id.passwordviewbackground);
    passwd_title = findViewById(R.id.passwd_title);
    // The theme number defaults to 0 when unset, which setBackground draws with its default theme.
    setBackground(CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME,
        "SETTING_THEME", 0));

    txt_pwd_maintitle.setText(Localization.get("enterPass"));
    txt_pwd_subinfo.setText(Localization.get("serviceHostName"));
    txt_pwd_userinfo.setText(Localization.get("enterPassMsg"));
    
    Typeface typeface=Typeface.createFromAsset(getAssets(),"SeoulNamsanM.ttf");
    txt_pwd_userinfo.setTypeface(typeface);
    txt_pwd_maintitle.setTypeface(typeface);
    txt_pwd_subinfo.setTypeface(typeface);
    
    imm= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

    // Message 0 arrives either at once from onCreate when a lockout was saved, or 500 ms after a
    // wrong entry; it clears and enables the four digit fields, then decides whether a countdown
    // starts.
    mH =  new Handler(){
      @Override
      public void handleMessage(Message msg) {
        pwdEdi_01.setText("");
        pwdEdi_02.setText("");
        pwdEdi_03.setText("");
        pwdEdi_04.setText("");
        pwdEdi_01.requestFocus();

        pwdEdi_01.setEnabled(true);
        pwdEdi_02.setEnabled(true);
        pwdEdi_03.setEnabled(true);
        pwdEdi_04.setEnabled(true);
        
        // A saved lockout wins over the 5-failure rule; clearing failhistory means later wrong
        // entries fall back to that rule.
        if (CSharedPreferencesHelper.getValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME,
            "PASSWORD_LOCK_REMING_TIME", 0) > 0 && failhistory) {
          failhistory =  false;
          pwdEdi_05.requestFocus();
          pwdEdi_01.setEnabled(false);
          pwdEdi_02.setEnabled(false);
          pwdEdi_03.setEnabled(false);
          pwdEdi_04.setEnabled(false);
          timerStart();
        }
        else if (pwfail_count%5==0)
        {
          // Example: the 10th failure gives 10/5*60 = 120 seconds; since the count is restored,
          // failures from earlier openings count toward the step.
          timer_sec =pwfail_count/5*60;
          // Focus moves to the fifth field before the four are disabled, so a disabled field is
          // not left holding focus during the countdown.
          pwdEdi_05.requestFocus();
          pwdEdi_01.setEnabled(false);
          pwdEdi_02.setEnabled(false);
          pwdEdi_03.setEnabled(false);
          pwdEdi_04.setEnabled(false);
          timerStart();
        }
      }
    };

    pwdEdi_01.addTextChangedListener(watcher);
    pwdEdi_02.addTextChangedListener(watcher);
    pwdEdi_03.addTextChangedListener(watcher);
    pwdEdi_04.addTextChangedListener(watcher);

    pwdEdi_01.setOnTouchListener(clear_edtxt);
    pwdEdi_02.setOnTouchListener(clear_edtxt);
    pwdEdi_03.setOnTouchListener(clear_edtxt);
    pwdEdi_04.setOnTouchListener(clear_edtxt);
    
    // The saved fail count is restored, so wrong entries add up across openings and the next
    // 5-failure step continues from it. A positive saved time means a lockout was still running
    // when the screen last closed.
    pwfail_count = CSharedPreferencesHelper.getValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME,"PASSWORD_LOCK_FAIL_COUNT", 0);
    if (CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME,
        "PASSWORD_LOCK_REMING_TIME", 0) > 0) {
      // With failhistory set, the message sent without delay resumes the countdown from these
      // restored seconds.
      timer_sec = CSharedPreferencesHelper.getValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_REMING_TIME", 0);
      failhistory =  true;
      mH.sendEmptyMessage(0);
    }
  }
  
  /**
   * Encrypts the digits with Crypt and hex-encodes the bytes so they compare as text with the
   * stored value; if encryption throws, the message is printed and null is returned, which the
   * equals check treats as a wrong entry.
   */
  public String  passwordLogic(String password){
    
    String pw  = null;
    try{
      pw =  Crypt.bytesToHex(mcrypt.encrypt(password));
    }catch (Exception e){
      System.out.println(e.getMessage());
    }

    return pw;
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first Back event is handled; repeats from a held key go to the default handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ) {
      
      pwdEdi_01.setEnabled(true);
      pwdEdi_02.setEnabled(true);
      pwdEdi_03.setEnabled(true);
      pwdEdi_04.setEnabled(true);
      
      pwdEdi_01.requestFocus();
      
      // The remaining time is persisted so that leaving with Back does not end the lockout. A
      // finished or unstarted countdown clears the time and keeps the fail count.
      if (timer_sec > 0) {
        CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_REMING_TIME",timer_sec);
        CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FAIL_COUNT",pwfail_count);
      }
      else {
        CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_REMING_TIME",0);
        CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FAIL_COUNT",pwfail_count);
      }

      finish();
      // CLEAR_TOP with SINGLE_TOP removes activities above MainActivity and hands the KILL_ACT
      // intent to an existing instance instead of creating a new one.
      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("KILL_ACT", true);
      startActivity(intent);
      // Returning true consumes the key, so the default Back handling does not also run.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Shared by the four digit fields: during a lockout a touch only keeps them disabled; otherwise
   * it restarts entry from the first field and shows the keyboard.
   */
  View.OnTouchListener  clear_edtxt =  new View.OnTouchListener() {
    
    @Override  
    public boolean onTouch(View v, MotionEvent event) {

      if(timer_sec>0){
        pwdEdi_01.requestFocus();
        next_char       = 0;
        pwdEdi_01.setEnabled(false);
        pwdEdi_02.setEnabled(false);
        pwdEdi_03.setEnabled(false);
        pwdEdi_04.setEnabled(false);
      }
      else {
        // Only the first field is enabled at first, so the touch cannot start entry in a later
        // field.
        next_char      =  0;
        pwdEdi_01.setText("");
        pwdEdi_02.setText("");
        pwdEdi_03.setText("");
        pwdEdi_04.setText("");
        pwdEdi_01.setEnabled(true);
        pwdEdi_02.setEnabled(false);
        pwdEdi_03.setEnabled(false);
        pwdEdi_04.setEnabled(false);
        
        // The delayed message repeats the reset 200 ms later and then enables all four fields.
        temp_handler.sendEmptyMessageDelayed(1, 200);
        pwdEdi_01.requestFocus();
        imm.showSoftInput(pwdEdi_01, InputMethodManager.SHOW_FORCED);
      }
      
      // Returning false passes the touch on to the field's own handling.
      return false;
    }
    
    Handler temp_handler  =   new Handler(){
      @Override
      public void handleMessage(Message msg) {
        next_char      =  0;
        pwdEdi_01.setText("");
        pwdEdi_02.setText("");
        pwdEdi_03.setText("");
        pwdEdi_04.setText("");
        pwdEdi_01.setEnabled(true);
        pwdEdi_02.setEnabled(true);
        pwdEdi_03.setEnabled(true);
        pwdEdi_04.setEnabled(true);
        pwdEdi_01.requestFocus();
      }
    };

  };
  
  /**
   * One watcher serves all four fields, so it tracks progress through next_char rather than
   * through which field changed.
   */
  TextWatcher watcher  =   new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      // If the first field is empty when any field is about to change, entry restarts at step 0
      // with all fields enabled.
      if(pwdEdi_01.length() == 0){
        next_char      =  0;
        pwdEdi_01.setEnabled(true);
        pwdEdi_02.setEnabled(true);
        pwdEdi_03.setEnabled(true);
        pwdEdi_04.setEnabled(true);
      }

    }
    
    @Override
    public void afterTextChanged(Editable s) {

      String tmp  =  s.toString();
      // The key listeners are set again on every change; DEL in any field wipes all four and
      // returns focus to the first, and returning false still lets the field handle the key.
      pwdEdi_01.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if(keyCode==KeyEvent.KEYCODE_DEL)
          {
            next_char =0;
            pwdEdi_01.setText("");
            pwdEdi_02.setText("");
            pwdEdi_03.setText("");
            pwdEdi_04.setText("");
            pwdEdi_01.requestFocus();
          }
          return false;
        }
      });

      pwdEdi_02.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if(keyCode==KeyEvent.KEYCODE_DEL)
          {
            next_char =0;
            pwdEdi_01.setText("");
            pwdEdi_02.setText("");
            pwdEdi_03.setText("");
            pwdEdi_04.setText("");
            pwdEdi_01.requestFocus();
          }
          return false;
        }
      });

      pwdEdi_03.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if(keyCode==KeyEvent.KEYCODE_DEL)
          {
            next_char =0;
            pwdEdi_01.setText("");
            pwdEdi_02.setText("");
            pwdEdi_03.setText("");
            pwdEdi_04.setText("");
            pwdEdi_01.requestFocus();
          }
          return false;
        }
      });

      pwdEdi_04.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if(keyCode==KeyEvent.KEYCODE_DEL)
          {
            next_char =0;
            pwdEdi_01.setText("");
            pwdEdi_02.setText("");
            pwdEdi_03.setText("");
            pwdEdi_04.setText("");
            pwdEdi_01.requestFocus();
          }
          return false;
        }
      });
      
      // Clearing with setText("") gives length 0 and matches no branch, so resets never advance
      // the counter. Example: digits 1, 2, 3 move focus to fields 02, 03 and 04, and the fourth
      // digit builds the entry.
      if( tmp.length() == 1  && next_char == 0){
        // The first digit enables all four, since a touch may have left only the first enabled, so
        // focus can move on.
        pwdEdi_01.setEnabled(true);
        pwdEdi_02.setEnabled(true);
        pwdEdi_03.setEnabled(true);
        pwdEdi_04.setEnabled(true);

        pwdEdi_02.requestFocus();
        next_char++;
      }
      else if(tmp.length() == 1 && next_char == 1){
        pwdEdi_03.requestFocus();
        next_char++;
      }
      else if(tmp.length() == 1 && next_char == 2){
        pwdEdi_04.requestFocus();
        next_char++;
      }
      else if(tmp.length() == 1 && next_char == 3){
        pwdEdi_01.requestFocus();
        
        password  =  pwdEdi_01.getText().toString();
        password  =  password + pwdEdi_02.getText().toString();
        password  =  password + pwdEdi_03.getText().toString();
        password  =  password + pwdEdi_04.getText().toString();
        encryptpw  =  passwordLogic(password);

        // "0" is returned when no password has been stored.
        savedPassword = CSharedPreferencesHelper.getValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME,"PASSWORD_LOCK_PASSWORD", "0");
        
        if (savedPassword.equals(encryptpw)) {
          // Success clears the saved lockout time and fail count, both in preferences and in
          // memory.
          CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_REMING_TIME",0);
          CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FAIL_COUNT",0);
          pwfail_count = 0;
          
          InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(pwdEdi_04.getWindowToken(),0);
          
          CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME,"PASSWORD_LOCK_STATE",true);
          CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME,"PASSWORD_LOCK_FLAG",true);
          finish();
        } else {
          ////////////////////////////////////////////////////////
          //////// 비밀번호 틀린 경우 비밀번호 지우고 처음부터
          ///////////////////////////////////////////////////////
          Toast toast = Toast.makeText(PasswordCheckActivity.this, Localization.get("reEnterPassMsg"),
              Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();

          // The count is saved only on Back or destroy; at the fifth, tenth and later multiples of
          // five, the delayed reset starts a lockout.
          pwfail_count++;
          mH.sendEmptyMessageDelayed(0, 500);  // 0.5초 뒤에 비번창 리셋
          // Resetting the step means the next digit starts a fresh entry at the first field.
          next_char  =  0;
          
        }
      }
    }
  };

  public void setBackground(int theme_type){
    // Themes 2, 3 and 4 choose their own backgrounds; any other value, including the unset 0, uses
    // the default branch.
    switch(theme_type){
    case 2:
      passwordviewbackground.setBackgroundResource(R.xml.bg_summer);
      passwd_title.setBackgroundResource(R.drawable.title_bg_summer);
      break;
    case 3:
      passwordviewbackground.setBackgroundResource(R.xml.bg_fall);
      passwd_title.setBackgroundResource(R.drawable.title_bg_fall);
      break;
    case 4:
      passwordviewbackground.setBackgroundResource(R.xml.bg_winter);
      passwd_title.setBackgroundResource(R.drawable.title_bg_winter);
      break;
    default:  //기타
      passwordviewbackground.setBackgroundResource(R.xml.bg_spring);
      passwd_title.setBackgroundResource(R.drawable.title_bg_spring);
      break;
    }
  }
  
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returning false leaves editor actions unconsumed.
    return false;
  }
  
  /**
   * A new Timer thread runs the task at once and then every second; each tick shows timer_sec
   * through Update and then decrements it.
   */
  public void timerStart() {
    
    second = new TimerTask() {
      @Override
      public void run() {
        handler.sendEmptyMessage(timer_sec);
        Update();
        timer_sec--;
      }
    };
    Timer timer = new Timer();
    timer.schedule(second, 0, 1000);
  }
  protected void Update() {
    // The task runs off the main thread, so the view changes are posted to the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The remaining seconds are filled into the localized countdown message.
        txt_pwd_subinfo.setText(String.format(Localization.get("reEnterPassTime"), String.valueOf(timer_sec)));
        // At zero (or below, when the timer thread has counted on before this ran) the fields are
        // re-enabled, the host-name text is restored and the task is cancelled so the count stops.
        if (timer_sec <= 0) {
          pwdEdi_01.setEnabled(true);
          pwdEdi_02.setEnabled(true);
          pwdEdi_03.setEnabled(true);
          pwdEdi_04.setEnabled(true);
          pwdEdi_01.requestFocus();
          txt_pwd_subinfo.setText(Localization.get("serviceHostName"));
          second.cancel();
        }
      }
    });
  }
  
  /**
   * The same persistence as for Back, so a lockout in progress survives the activity being
   * destroyed by any route. The countdown restarts from the saved time at the next opening.
   */
  @Override
  protected void onDestroy() {
    if (timer_sec > 0) {
      CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_REMING_TIME",timer_sec);
      CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FAIL_COUNT",pwfail_count);
    }
    else {
      CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_REMING_TIME",0);
      CSharedPreferencesHelper.setValue(getApplicationContext(),iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FAIL_COUNT",pwfail_count);
    }
    // second stays null when no lockout ever started, so cancel is guarded.
    if (second != null) {
      second.cancel();
    }
    super.onDestroy(); 
  }
}
