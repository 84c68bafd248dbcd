/*
 * Shows an alert dialog whose title and text are looked up by id in the XML resource
 * R.xml.message. newInstance does the lookup once and stores title, message and the OK/Cancel flag
 * in the fragment's arguments. onCreateDialog rebuilds the dialog from those arguments, so a
 * recreated fragment shows the same text. Button clicks reach the caller only through the listener
 * given to setListener.
 */
package jp.calderen.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;

import org.xmlpull.v1.XmlPullParser;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import jp.calderen.R;

/**
 * メッセージの表示
 * ◆キーは第二引数に設定し、xmlリソース（R.xml.message）からメッセージを取得。<br>
 * <br>
 * 　◆OKボタンのみ表示する場合は第三引数にfalse、<br>
 * <br>
 */
public class DspMsgBase extends DialogFragment {

    /**
     * Button clicks call this when set. A dialog recreated by the system (a rotation) has none, and
     * its buttons then only close it.
     */
    private DialogListener _listener;
    
    public static DspMsgBase newInstance(Context context, String strMsgId) {
        // Defaults to an OK-only dialog.
        return newInstance(context, strMsgId, false);
    }

    public static DspMsgBase newInstance(Context context, String strMsgId, boolean hasBtnOkCancel) {
        DspMsgBase frag = new DspMsgBase();
        Bundle args = new Bundle();

        // An unknown id yields an empty map, so title and message are both null.
        Map<String,String> mapMessage = frag.getMessage(context, strMsgId);
        String strMessage = mapMessage.get("MESSAGE");
        String strTitle = mapMessage.get("TITLE");
        args.putString("title", strTitle);
        args.putString("message", strMessage);
        // The flag is stored as the string "1" or "0", which onCreateDialog compares with "1".
        if(hasBtnOkCancel) args.putString("okCancel", "1");
        else args.putString("okCancel", "0");
        frag.setArguments(args);
       return frag;
    }
    
    /**
     * Creates a throwaway fragment only to run the lookup, for callers that need the text without
     * a dialog.
     */
    public static Map<String,String> getMsg(Context context, String strMsgId) {
        DspMsgBase frag = new DspMsgBase();
        Map<String,String> mapMessage = frag.getMessage(context, strMsgId);
       return mapMessage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must come from newInstance; without them getArguments() is null and this line
        // throws.
        String strMessage = getArguments().getString("message");
        String strTitle = getArguments().getString("title");
        String strOkCancel = getArguments().getString("okCancel");
    	
		// ダイアログを生成して返す
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppDialog));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(strTitle);
        builder.setMessage(strMessage);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (_listener != null) {
                    _listener.onOkClick();
                }
            }
        });
        // Without the flag only OK is shown, so onCancelClick is never called; closing by back or
        // an outside touch calls neither listener method.
        if(strOkCancel.equals("1")) {
	        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                if (_listener != null) {
	                    _listener.onCancelClick();
	                }
	            }
	        });
        }
        Dialog dlg = builder.create();
        return dlg;
    }

    /**
     * Walks the parser events once. A message start tag whose first attribute equals the id sets a
     * match flag and records its second attribute as title, or a fixed fallback title; the next
     * text event becomes the message and clears the flag.
     */
    private Map<String,String> getMessage(Context context, String strMsgId) {
        Map<String,String> mapMessage = new HashMap<String,String>();
        try {
            XmlResourceParser xpp = context.getResources().getXml(R.xml.message);
            // The first next() steps past START_DOCUMENT.
            xpp.next();
            int EventType = xpp.getEventType();
            
            boolean isExistsCode = false;
            while(EventType != XmlPullParser.END_DOCUMENT){
                switch(EventType){
                    case XmlPullParser.START_TAG:
                    	if(xpp.getName().equals("message")) {
                    		if(xpp.getAttributeCount() > 0 && xpp.getAttributeValue(0).equals(strMsgId)) {
                    			isExistsCode = true;
                    			if(xpp.getAttributeCount() > 1) {
                            		mapMessage.put("TITLE", xpp.getAttributeValue(1));
                    			} else {
                            		mapMessage.put("TITLE", "エラー情報");
                    			}
                    		}
                    	}
                        break;
                    case XmlPullParser.TEXT:
                    	// If two entries share the id, the later one overwrites both keys.
                    	if(isExistsCode) mapMessage.put("MESSAGE", xpp.getText());
                    	isExistsCode = false;
                        break;
                }
            EventType = xpp.next();
            }
            xpp.close();
 
        } catch (Exception e) {
            // Any parse error is logged, and whatever was found so far is returned.
            Log.e("NHI21:Xml", e.getMessage());
        }
        return mapMessage;
    }
    
    /**
     * Replaces any earlier listener; delListener clears it so clicks only close the dialog.
     */
    public void setListener(DialogListener listener) {
         _listener = listener;
     }
    
    public void delListener() {
        _listener = null;
    }
    public interface DialogListener extends EventListener {
        void onOkClick();
        void onCancelClick();
    }

}
