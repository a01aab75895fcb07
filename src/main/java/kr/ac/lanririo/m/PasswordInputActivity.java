/*
 * Collects a four-digit password one character per field, moving focus forward as each field
 * fills, and asks for it twice before saving it. A single text watcher drives the flow: next_char
 * tracks how many fields are filled. When the fourth character arrives, the digits are joined,
 * encrypted with Crypt and hex-encoded, and a delayed handler message clears the fields. reInput
 * holds the stage: the first result is kept and the second is compared with it. A match writes the
 * encrypted value and two lock flags to shared preferences and finishes. Touching a field or
 * pressing delete resets the entry, and the back key records the lock as off and returns to
 * MainActivity.
 */
package kr.ac.lanririo.m;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.ac.lanririo.m.config.iConfig;
import kr.ac.lanririo.m.localize.Localization;
import kr.ac.lanririo.m.util.helper.Crypt;
import kr.ac.lanririo.m.util.helper.LogHelper;
import kr.ac.lanririo.m.util.sharedPrefrence.CSharedPreferencesHelper;

public class PasswordInputActivity extends Activity implements TextView.OnEditorActionListener {

  /**
   * Plain concatenation of the four field texts, rebuilt each time the fourth character arrives.
   */
  String  password=null;
  /**
   * Hex string of the latest complete entry after encryption, or null when passwordLogic caught an
   * exception.
   */
  String  encryptPw=null;
  /**
   * Result of the first entry, set while reInput is 0 and compared with the second entry; starts
   * as an empty string.
   */
  String  encryptPwFirst=""; 
  /**
   * Result of the confirming entry, set while reInput is 1.
   */
  String  encryptPwSecond=""; 
  /**
   * One Crypt instance reused by passwordLogic for every entry.
   */
  Crypt                     mcrypt           = new Crypt();

  Boolean  flag=null;

  /**
   * Assigned in onCreate; the touch listener uses it to force the soft keyboard open.
   */
  InputMethodManager        imm;

  /**
   * Created in onCreate; each complete entry posts a message that clears all four fields after 500
   * ms, so the fields keep their text for half a second first.
   */
  private Handler           handler;

  /**
   * Each field is meant to hold one character; field n+1 receives the next character when
   * next_char is n.
   */
  EditText                  pwdEdi_01;
  EditText                  pwdEdi_02;
  EditText                  pwdEdi_03;
  EditText                  pwdEdi_04;

  TextView                  txt_pwd_maintitle;
  TextView                  txt_pwd_subinfo;
  TextView                  txt_pwd_userinfo;
  LinearLayout              passwordviewbackground;
  View                      passwd_title;
  int                       passwordOnOff;
  /**
   * Stage counter: 0 while waiting for the first entry, 1 while waiting for the confirmation.
   * passwordSet and passwordCheck move it to 1, and a mismatch sets it back to 0.
   */
  int                       reInput          = 0;
  /**
   * Number of fields filled in the current entry, 0 to 3. Every reset and each completed fourth
   * character set it back to 0.
   */
  int                       next_char        = 0;

  // clears all fields on touch and restarts input at the first one
  View.OnTouchListener      clear_edtxt      = new View.OnTouchListener() {

                                               // Runs 200 ms after a touch and re-enables all four
                                               // fields, undoing the touch's disabling of fields 2
                                               // to 4 while the fields stay empty and focus stays
                                               // on the first.
                                               Handler temp_handler = new Handler() {

                                                                      @Override
                                                                      public void handleMessage(
                                                                          Message msg) {

                                                                        next_char = 0;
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

                                               @Override
                                               public boolean onTouch(View v, MotionEvent event) {

                                                 // Resets the entry at once and leaves only the first
                                                 // field enabled for the next 200 ms, so this touch
                                                 // starts input from the first field whichever field
                                                 // was touched.
                                                 next_char = 0;
                                                 pwdEdi_01.setText("");
                                                 pwdEdi_02.setText("");
                                                 pwdEdi_03.setText("");
                                                 pwdEdi_04.setText("");
                                                 pwdEdi_01.setEnabled(true);
                                                 pwdEdi_02.setEnabled(false);
                                                 pwdEdi_03.setEnabled(false);
                                                 pwdEdi_04.setEnabled(false);

                                                 // handleMessage ignores the message code; only the
                                                 // 200 ms delay matters.
                                                 temp_handler.sendEmptyMessageDelayed(1, 200);
                                                 pwdEdi_01.requestFocus();

                                                 // SHOW_FORCED opens the keyboard on the first field
                                                 // even when the touch landed on another field.
                                                 imm.showSoftInput(pwdEdi_01, InputMethodManager.SHOW_FORCED);
                                                 // Returning false lets the touched field still
                                                 // handle the event itself.
                                                 return false;
                                               }
                                             };

  /**
   * Shared by all four fields. afterTextChanged also fires for every setText("") during a reset,
   * but an empty text matches none of its branches, so resets never advance next_char.
   */
  TextWatcher               watcher          = new TextWatcher() {

                                               @Override
                                               public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                 // Logs every change, including the typed character.
                                                 LogHelper.d("cc", " test : " + s);
                                               }

                                               @Override
                                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                 // Runs before any change in any field. While the
                                                 // first field is empty, all four fields are enabled
                                                 // again, which also covers the window before the 200
                                                 // ms re-enable from a touch.
                                                 if (pwdEdi_01.length() == 0) {
                                                   pwdEdi_01.setEnabled(true);
                                                   pwdEdi_02.setEnabled(true);
                                                   pwdEdi_03.setEnabled(true);
                                                   pwdEdi_04.setEnabled(true);

                                                 }

                                               }

                                               @Override
                                               public void afterTextChanged(Editable s) {

                                                 String temp = s.toString();
                                                 // These key listeners are installed again on every
                                                 // text change, replacing the previous ones. Delete
                                                 // in any field resets the whole entry and next_char
                                                 // instead of removing one character. Returning false
                                                 // still lets the key reach the field.
                                                 pwdEdi_01.setOnKeyListener(new View.OnKeyListener() {

                                                                              public boolean onKey(View v, int keyCode, KeyEvent event) {

                                                                                if (keyCode == KeyEvent.KEYCODE_DEL) {

                                                                                  next_char = 0;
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
                                                   public boolean onKey(View v, int keyCode, KeyEvent event) {

                                                     if (keyCode == KeyEvent.KEYCODE_DEL) {

                                                       next_char = 0;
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
                                                   public boolean onKey(View v, int keyCode, KeyEvent event) {

                                                     if (keyCode == KeyEvent.KEYCODE_DEL) {

                                                       next_char = 0;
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
                                                   public boolean onKey(View v, int keyCode, KeyEvent event) {

                                                     if (keyCode == KeyEvent.KEYCODE_DEL) {

                                                       next_char = 0;
                                                       pwdEdi_01.setText("");
                                                       pwdEdi_02.setText("");
                                                       pwdEdi_03.setText("");
                                                       pwdEdi_04.setText("");
                                                       pwdEdi_01.requestFocus();
                                                     }

                                                     return false;
                                                   }
                                                 });
                                                 // The test checks only the changed field's length
                                                 // and next_char, not which field changed. Example
                                                 // for 1,2,3,4: "1" with next_char 0 focuses field 2
                                                 // and sets next_char to 1. "2" sets it to 2, "3"
                                                 // sets it to 3, and "4" reaches the fourth branch.
                                                 // Text that is empty or longer than one character
                                                 // matches no branch.
                                                 if ((temp.length() == 1) && (next_char == 0)) {
                                                   pwdEdi_02.requestFocus();
                                                   next_char++;

                                                 } else if ((temp.length() == 1) && (next_char == 1)) {
                                                   pwdEdi_03.requestFocus();
                                                   next_char++;

                                                 } else if ((temp.length() == 1) && (next_char == 2)) {
                                                   pwdEdi_04.requestFocus();
                                                   next_char++;

                                                 }

                                                 else if ((temp.length() == 1) && (next_char == 3)) {
                                                   // fourth digit entered
                                                   pwdEdi_01.requestFocus();

                                                   // For fields holding "1", "2", "3" and "4", password
                                                   // becomes "1234".
                                                   password = pwdEdi_01.getText().toString();
                                                   password += pwdEdi_02.getText().toString();
                                                   password += pwdEdi_03.getText().toString();
                                                   password += pwdEdi_04.getText().toString();

                                                   // Yields null if Crypt threw; otherwise it is the
                                                   // hex form of the encrypted bytes.
                                                   encryptPw = passwordLogic(password);
                                                   // The delayed clear is queued for every complete
                                                   // entry: first entry, match and mismatch alike.
                                                   handler.sendEmptyMessageDelayed(0, 500);

                                                   // First stage: remember the result and move to
                                                   // confirmation.
                                                   if (reInput == 0) {
                                                     encryptPwFirst = encryptPw;
                                                     Bundle ex = getIntent().getExtras();
                                                     // The extra only chooses the prompt text; both
                                                     // branches set reInput to 1 the same way.
                                                     boolean passwordType = ex.getBoolean("PASSWORD_LOCK_INPUT_TYPE");
                                                     if (passwordType) {
                                                       passwordSet();
                                                       txt_pwd_userinfo.setText(Localization.get("enterPassOnceMore"));
                                                     } else {
                                                       passwordCheck();
                                                       txt_pwd_userinfo.setText(Localization.get("reEnterNewPass"));
                                                     }

                                                   } else if (reInput == 1) {
                                                     // second entry: compare with the first one
                                                     encryptPwSecond = encryptPw;

                                                     // The two hex strings are equal only when both
                                                     // entries encrypted to the same bytes.
                                                     if (encryptPwFirst.equals(encryptPwSecond)) {
                                                       LogHelper.d("CC", "암호 일치 ");

                                                       // On a match, stores the first entry's hex value,
                                                       // sets both lock flags to true and closes the
                                                       // screen.
                                                       CSharedPreferencesHelper.setValue(getApplicationContext(),
                                                           iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_PASSWORD", encryptPwFirst);
                                                       CSharedPreferencesHelper.setValue(getApplicationContext(),
                                                           iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
                                                       CSharedPreferencesHelper.setValue(getApplicationContext(),
                                                           iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", true);

                                                       finish();

                                                     } else {
                                                       // Mismatch: shows a centred short toast and restores
                                                       // the first-stage prompt that matches the extra.
                                                       Toast mToastToShow01 = Toast.makeText(PasswordInputActivity.this,
                                                           Localization.get("wrongPassMsg"), Toast.LENGTH_SHORT);
                                                       mToastToShow01.setGravity(Gravity.CENTER, 0, 0);
                                                       mToastToShow01.show();
                                                       Bundle ex = getIntent().getExtras();
                                                       boolean passwordType = ex.getBoolean("PASSWORD_LOCK_INPUT_TYPE");
                                                       if (passwordType) {
                                                         txt_pwd_userinfo.setText(Localization.get("enterPassMsg"));
                                                       } else {
                                                         txt_pwd_userinfo.setText(Localization.get("enterNewPass"));
                                                       }
                                                       
                                                       // Returns to the first stage, so the next four
                                                       // characters start a new pair of entries.
                                                       reInput = 0;
                                                     }

                                                   }

                                                   // Reset after each complete entry; focus was already
                                                   // moved back to the first field above.
                                                   next_char = 0;

                                                 }

                                               }
                                             };

  /**
   * Binds the views, then applies the font, theme and prompts. It creates the clearing handler and
   * then attaches the watcher and touch listener to each field. The handler is created before the
   * watchers are attached, because the fourth character posts to it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.password_lock);

    pwdEdi_01 = (EditText) findViewById(R.id.passwd1);
    pwdEdi_02 = (EditText) findViewById(R.id.passwd2);
    pwdEdi_03 = (EditText) findViewById(R.id.passwd3);
    pwdEdi_04 = (EditText) findViewById(R.id.passwd4);

    txt_pwd_userinfo = (TextView) findViewById(R.id.txt_pwd_userinfo);
    txt_pwd_maintitle = (TextView) findViewById(R.id.txt_pwd_maintitle);
    txt_pwd_subinfo = (TextView) findViewById(R.id.txt_pwd_subinfo);

    // The font file is loaded from the app's assets and applied to the three text labels.
    Typeface tf = Typeface.createFromAsset(getAssets(), "SeoulNamsanM.ttf");

    txt_pwd_userinfo.setTypeface(tf);
    txt_pwd_maintitle.setTypeface(tf);
    txt_pwd_subinfo.setTypeface(tf);

    passwordviewbackground = (LinearLayout) findViewById(R.id.passwordviewbackground);
    passwd_title = findViewById(R.id.passwd_title);

    // set text
    txt_pwd_maintitle.setText(Localization.get("enterPass"));
    txt_pwd_subinfo.setText(Localization.get("serviceHostName"));

    // Theme is read from shared preferences with default 0, which setBackground maps to its
    // default branch.
    int theme = CSharedPreferencesHelper.getValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "SETTING_THEME", 0);
    setBackground(theme);

    PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
    // Password masking is set in code only on the fourth field.
    pwdEdi_04.setTransformationMethod(passwordTransformationMethod);
    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    // SET TEXT
    Bundle ex = getIntent().getExtras();
    // getBoolean returns false when the extra is absent, which selects the enterNewPass prompt.
    boolean passwordType = ex.getBoolean("PASSWORD_LOCK_INPUT_TYPE");
    if (passwordType) {
      txt_pwd_userinfo.setText(Localization.get("enterPassMsg"));
    } else {
      txt_pwd_userinfo.setText(Localization.get("enterNewPass"));
    }

    // Created on the thread running onCreate; it focuses the first field and empties all four
    // fields when the post-entry message arrives.
    handler = new Handler() {

      public void handleMessage(Message msg) {
        pwdEdi_01.requestFocus();
        pwdEdi_01.setText("");
        pwdEdi_02.setText("");
        pwdEdi_03.setText("");
        pwdEdi_04.setText("");
      }
    };

    // All four fields share one watcher, so next_char and reInput are shared state across them.
    pwdEdi_01.addTextChangedListener(watcher);
    pwdEdi_02.addTextChangedListener(watcher);
    pwdEdi_03.addTextChangedListener(watcher);
    pwdEdi_04.addTextChangedListener(watcher);

    // The same touch listener on every field means a touch anywhere restarts the entry.
    pwdEdi_01.setOnTouchListener(clear_edtxt);
    pwdEdi_02.setOnTouchListener(clear_edtxt);
    pwdEdi_03.setOnTouchListener(clear_edtxt);
    pwdEdi_04.setOnTouchListener(clear_edtxt);

  }

  /**
   * Back key: closes the lock screen and returns to the main activity.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Checking for a repeat count of 0 makes a held back key act only once.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

      pwdEdi_01.setEnabled(true);
      pwdEdi_02.setEnabled(true);
      pwdEdi_03.setEnabled(true);
      pwdEdi_04.setEnabled(true);
      pwdEdi_01.requestFocus();

      // finish only schedules the close, so the preference writes and the MainActivity start below
      // still run.
      finish();
      // Back leaves PASSWORD_LOCK_FLAG true but sets PASSWORD_LOCK_STATE false, whereas a
      // confirmed match sets both to true.
      CSharedPreferencesHelper.setValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_FLAG", true);
      CSharedPreferencesHelper.setValue(getApplicationContext(), iConfig.APP_PACKAGE_NAME, "PASSWORD_LOCK_STATE", false);
      Intent mainIntent = new Intent(this, MainActivity.class);
      // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity on the stack back to the front
      // and removes activities above it, instead of stacking a new copy.
      mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(mainIntent);
      // Returning true consumes the key, so the default back handling does not also run.
      return true;

    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Returning false leaves the editor action unconsumed, so the default handling applies.
   */
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

    return false;
  }

  /**
   * Encrypts the plain text with the shared Crypt instance and hex-encodes the bytes. Any
   * exception is caught, its message is printed, and null is returned.
   */
  public String passwordLogic(String tempPW) {
    String encryptedPw = null;
    try {
      byte[] eVal = mcrypt.encrypt(tempPW);
      encryptedPw = Crypt.bytesToHex(eVal);

    } catch (Exception e) {
      System.out.println(e.getMessage());
    }

    return encryptedPw;

  }

  /**
   * Moves to the confirmation stage by setting reInput to 1; the caller sets the prompt.
   */
  public void passwordCheck() {

    reInput = 1;

  }

  /**
   * Has the same effect as passwordCheck; only the caller's prompt text differs.
   */
  public void passwordSet() {
    reInput = 1;

  }

  /**
   * Values 1 to 4 pick spring, summer, fall and winter backgrounds for the layout and the title
   * view. Any other value, including the default 0 or something like 7, falls to spring.
   */
  public void setBackground(int theme) {
    switch (theme) {
    case 1:// spring
      passwordviewbackground.setBackgroundResource(R.xml.bg_spring);
      passwd_title.setBackgroundResource(R.drawable.title_bg_spring);
      break;
    case 2:// Summer
      passwordviewbackground.setBackgroundResource(R.xml.bg_summer);
      passwd_title.setBackgroundResource(R.drawable.title_bg_summer);
      break;
    case 3:// Fall
      passwordviewbackground.setBackgroundResource(R.xml.bg_fall);
      passwd_title.setBackgroundResource(R.drawable.title_bg_fall);
      break;
    case 4:// winter
      passwordviewbackground.setBackgroundResource(R.xml.bg_winter);
      passwd_title.setBackgroundResource(R.drawable.title_bg_winter);
      break;
    default:// spring
      passwordviewbackground.setBackgroundResource(R.xml.bg_spring);
      passwd_title.setBackgroundResource(R.drawable.title_bg_spring);
      break;

    }

  }

  /**
   * Only delegates to the superclass.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
