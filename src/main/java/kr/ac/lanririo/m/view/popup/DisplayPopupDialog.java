/*
 * A dialog that shows a title, a message and up to two buttons, whose labels are passed in as
 * strings; a null label hides that button. The constructor only stores these values, and onCreate
 * builds the view and then calls initView to fill it in. One listener receives both button clicks
 * and every touch-down inside the dialog; for touch-downs the message view is passed, so a handler
 * must tell the cases apart by view id.
 */
package kr.ac.lanririo.m.view.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.ac.lanririo.m.R;

public class DisplayPopupDialog extends Dialog {

    public interface OnDialogClickListener {      //listener 정의
        public void onClick(DisplayPopupDialog dialog, View view);
    }

    private String title;
    private String message;
    Activity activity;
    private OnDialogClickListener listener;
    String r_id_right, r_id_left;

    /**
     * id_left becomes the text of the OK button and id_right the text of the cancel button. If
     * listener is null, neither button gets a click handler.
     */
    public DisplayPopupDialog(Activity activity, String title, String message, String id_left, String id_right, OnDialogClickListener listener) {
        super(activity); //부모 생성자를 꼭 호출.. 아니면 오류
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.r_id_left = id_left;
        this.r_id_right = id_right;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView; Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //타이틀바 삭제
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.alimitalk_display_popup);
        // Back presses and outside touches do not close the dialog, so only code that calls
        // dismiss ends it.
        setCancelable(false);
        initView();
    }

    private TextView tv_message, tv_title;
    Button btn_ok, btn_cancel;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On any touch-down, the listener is called with the message view before normal dispatch.
        // A tap on a button therefore reaches the listener twice: first with tv_message, then with
        // the button from its click handler.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            if (listener != null)
                listener.onClick(this, tv_message);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 위젯과 리스너 설정
     */
    public void initView() {

        tv_message = (TextView) findViewById(R.id.popup_msg_txt);
        tv_title = (TextView) findViewById(R.id.popup_title_txt);
        if (title != null)
            tv_title.setText(title);

        if (message != null)
            tv_message.setText(message);

        //button
        btn_ok = (Button) findViewById(R.id.popup_btn_ok);
        if (r_id_left != null)
            btn_ok.setText(r_id_left);
        else
            btn_ok.setVisibility(View.GONE);

        btn_cancel = (Button) findViewById(R.id.popup_btn_cancel);
        if (r_id_right != null)
            btn_cancel.setText(r_id_right);
        else
            btn_cancel.setVisibility(View.GONE);

        //리스너가 있다면 각 버튼 클릭에 리스너를 설정한다.
        if (listener != null) {
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(listener == null))
                        listener.onClick(DisplayPopupDialog.this, v);
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(listener == null))
                        listener.onClick(DisplayPopupDialog.this, v);
                }
            });
        }
    }
}
