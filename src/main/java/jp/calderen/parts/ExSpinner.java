/*
 * Provides a Spinner that installs its own string adapter when constructed. The adapter divides
 * item text sizes by the system font scale so that the scale has no effect. setData replaces the
 * shown items. Closed-view sizing is handled per new view, and drop-down sizing uses a cached
 * size.
 */
package jp.calderen.parts;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import jp.calderen.R;

//TextViewのテキストサイズを、フォントサイズを拡大倍率(font_scale)で割った値で設定する。

public class ExSpinner extends Spinner {

    public ExSpinner(Context context) {
        super(context);
        setAdapter(context);
    }

    public ExSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(context);
    }

    public ExSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAdapter(context);
    }

    /**
     * Every constructor calls this method. That guarantees the ExArrayAdapter cast in setData
     * holds, unless a caller later sets a different adapter.
     */
    private void setAdapter(Context context) {
        ExArrayAdapter adapter = new ExArrayAdapter(context, R.layout.ex_spinner_text);
        adapter.setDropDownViewResource(R.layout.ex_spinner_list);
        setAdapter(adapter);
    }

    /**
     * Clears the existing items before adding the new ones in array order. An empty array leaves
     * the spinner with no entries.
     */
    public void setData(String[] strArray) {
        ExArrayAdapter adapter = (ExArrayAdapter) getAdapter();
        adapter.clear();
        for (String strItem : strArray) {
            adapter.add(strItem);
        }
    }

    public class ExArrayAdapter extends ArrayAdapter<String> {

        /**
         * These fields hold the cached drop-down size in px and the font scale it was computed
         * for. A zero size means nothing has been cached yet.
         */
        private float _textSize = 0;
        private float _scale = 0;

        public ExArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView)v;
            float sz = tv.getTextSize();
            // Dividing by the system font scale cancels it. For example, 30px at scale 1.5 becomes
            // 20px. A reused view (convertView) was already scaled, so only a new one is.
            float scale = Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
            if (convertView == null) {
                tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, sz / scale);
            }
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            TextView tv = (TextView)v;
            float scale = Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
            // The size is recomputed only on first use or when the scale changes. For example, the
            // first drop-down row at 30px and scale 1.5 caches 20px. Later rows then reuse 20px,
            // including reused views that were already shrunk.
            if ((_textSize == 0) || (_scale != scale)) {
                float sz = tv.getTextSize();
                _textSize = sz / scale;
                _scale = scale;
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, _textSize);
            return v;
        }
    }
}
