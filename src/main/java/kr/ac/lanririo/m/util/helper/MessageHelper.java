/*
 * Shows a message either as a popup with the app name as its title and one button that closes it,
 * or as a plain toast.
 */
package kr.ac.lanririo.m.util.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import kr.ac.lanririo.m.R;
import kr.ac.lanririo.m.view.popup.MessagePopupDialog;

public class MessageHelper {

    private static String TAG = MessageHelper.class.getSimpleName();
    
    /**
     * The context is cast to Activity for the dialog, so passing any other kind of Context throws
     * ClassCastException.
     */
    public  static  void showDialog(Context context, String msg) {
    	Resources resource = context.getResources();
		MessagePopupDialog dialog = new MessagePopupDialog((Activity) context, resource.getString(R.string.app_name), msg, "확인", null, new MessagePopupDialog.OnDialogClickListener() {
			
			@Override
			public void onClick(final MessagePopupDialog dialog, View v) {
				dialog.cancel();
			}
		});
		
		// Because the dialog cannot be cancelled, back and outside touches leave it open; only the
		// button's listener closes it.
		dialog.setCancelable(false);
		dialog.show();
		
	}

    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    
}
