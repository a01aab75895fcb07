/*
 * A dialog with a title, a message and up to two labelled buttons, where a null label hides its
 * button. After inflating the layout, onCreate sets the width of the root container from
 * Lcd.getMeasuredWidth and then calls initView. Unlike the display popup, it does not call
 * setCancelable(false), so Dialog's default cancel behaviour applies. A single listener gets
 * button clicks and also each touch-down, the latter with the message view.
 */
package kr.ac.lanririo.m.view.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.ac.lanririo.m.R;
import kr.ac.lanririo.m.util.Lcd;

public class MessagePopupDialog extends Dialog {

    public interface OnDialogClickListener {      //listener 정의
        public void onClick(MessagePopupDialog dialog, View view);
    }

    private OnDialogClickListener listener;
    private String title;
    private String message;
    String r_id_right, r_id_left;
    Activity activity;

    /**
     * Stores the values for use in onCreate; the dialog's views do not exist until it is shown.
     */
    public MessagePopupDialog(Activity activity, String title, String message, String id_left, String id_right, OnDialogClickListener listener) {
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
        requestWindowFeature(Window.FEATURE_NO_TITLE); //타이틀바 삭제
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.message_display_popup);

        // Runs after setContentView so the container exists. Writing params.width and then calling
        // setLayoutParams again makes the new width take effect.
        View layout = findViewById(R.id.custom_pop_linear);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = Lcd.getMeasuredWidth(getContext().getResources());
        layout.setLayoutParams(params);

        initView();
    }

    private TextView tv_message, tv_title;
    Button btn_ok, btn_cancel;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch-down forwards tv_message to the listener before the event reaches child
        // views, so a handler switching on view id must ignore that id.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null)
                listener.onClick(this, tv_message);
        }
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
                        listener.onClick(MessagePopupDialog.this, v);
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(listener == null))
                        listener.onClick(MessagePopupDialog.this, v);
                }
            });
        }
    }
}
