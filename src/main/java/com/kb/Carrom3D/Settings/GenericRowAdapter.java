/*
 * Renders a mixed Object[] of row models in a ListView. getView chooses a builder by the model's
 * simple class name; each builder inflates a layout, fills a view holder, stores it as the view's
 * tag and copies the model's fields into it. Every row then gets an alternating background. The
 * holder in the tag is how activities reach a row's widgets after a click, as GeneralSettings does
 * with ChkRowViewHolder and IconRowViewHolder. isEnabled reads the enabled flag of GenericRow
 * models.
 */
package com.kb.Carrom3D.Settings;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.Carrom3D.R;

public class GenericRowAdapter extends ArrayAdapter<Object> {

    /**
     * Used to get the layout inflater and to resolve string ids.
     */
    Activity context;
    
    /**
     * The same array handed to ArrayAdapter, kept so each builder can cast its model by position.
     */
    Object[] rows = null;
    View.OnClickListener clickListener = null;

    public GenericRowAdapter(Activity context, Object[] rows, View.OnClickListener listener) {
        super(context, R.layout.chkrow, (Object[])rows);
        this.context = context;
        this.rows = rows;
        this.clickListener = listener;
    }

    /**
     * Models that are GenericRow instances report their own enabled flag, which ListView uses to
     * decide whether a position takes clicks. Any other model, or a position past the array's end,
     * falls back to ArrayAdapter.
     */
    @Override
    public boolean isEnabled(int position) {
        if (rows != null) {
            if (position < rows.length && rows[position] instanceof GenericRow)
                return ((GenericRow) rows[position]).enabled;
        }
        return super.isEnabled(position);
    }
    
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // Matches exact simple class names, so a subclass with a different name takes none of the
        // branches and keeps the view passed in.
        String clsName = rows[pos].getClass().getSimpleName();
        if (clsName.compareTo("ChkRow") == 0) {
            view = getViewChkRow(pos, view, clickListener);
        }else if (clsName.compareTo("IconRow") == 0) {
            view = getViewIconRow(pos, view, clickListener);
        }else if (clsName.compareTo("ChatRow") == 0) {
            view = getViewChatRow(pos, view, clickListener);
        }
        else if (clsName.compareTo("RecentRow") == 0) {
            view = getViewRecentRow(pos, view, clickListener);
        }
        // Even positions get listrow and odd positions listaltrow; for example, positions 0, 1 and
        // 2 get listrow, listaltrow and listrow.
        if ((pos & 1) == 0) {
            view.setBackgroundResource(R.drawable.listrow);
        }else
        {
            view.setBackgroundResource(R.drawable.listaltrow);
        }
        return view;
    }
    
    /**
     * Uses the chkrow2 layout with a second text line when textID02 is not -1, and chkrow
     * otherwise. The holder records the position.
     */
    protected View getViewChkRow(int pos, View view, View.OnClickListener listener) {
        ChkRow r = (ChkRow) rows[pos];
        ChkRowViewHolder hdlr = null;
        // Always inflate a fresh view; recycled views may belong to another row type
        if (true) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(r.textID02 != -1 ? R.layout.chkrow2 : R.layout.chkrow, null, false);
            hdlr = new ChkRowViewHolder();
            hdlr.position = pos;
            hdlr.img = (ImageView) view.findViewById(R.id.rowCB);
            hdlr.text = (TextView) view.findViewById(R.id.rowText);
            if (r.textID02 != -1)
                hdlr.text02 = (TextView) view.findViewById(R.id.rowText02);
            view.setTag(hdlr);
        } else {
            hdlr = (ChkRowViewHolder) view.getTag();
        }
        {
            // Copies the model's state into the holder as well as the image, so a later toggle
            // flips from the state on screen.
            hdlr.setChecked(r.checked);
            hdlr.text.setText(context.getString(r.textID));
            // Disabled rows get translucent white text; alpha 0x78 is 120 of 255, about 47%
            // opacity.
            if (!r.enabled)
                hdlr.text.setTextColor(0x78ffffff);
            if (r.textID02 != -1)
                hdlr.text02.setText(context.getString(r.textID02));
        }
        return view;
    }

    /**
     * A non-null text02 selects the iconrow2 layout; the second icon is shown only when iconID2 is
     * not -1 and hidden with GONE otherwise.
     */
    protected View getViewIconRow(int pos, View view, View.OnClickListener listener) {
        IconRow r = (IconRow) rows[pos];
        IconRowViewHolder hdlr = null;
        // Always inflate a fresh view; recycled views may belong to another row type
        if (true) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(r.text02 != null ? R.layout.iconrow2 : R.layout.iconrow, null, false);
            hdlr = new IconRowViewHolder();
            hdlr.image = (ImageView) view.findViewById(R.id.rowIcon);
            hdlr.image2 = (ImageView) view.findViewById(R.id.rowIcon2);
            hdlr.text = (TextView) view.findViewById(R.id.rowText);
            if (r.text02 != null)
                hdlr.text02 = (TextView) view.findViewById(R.id.rowText02);
            view.setTag(hdlr);
        } else {
            hdlr = (IconRowViewHolder) view.getTag();
        }
        {
            // An iconID of -1 leaves whatever image the layout itself sets.
            if (r.iconID != -1)
                hdlr.image.setImageResource(r.iconID);
            if (r.iconID2 != -1) {
                hdlr.image2.setImageResource(r.iconID2);
                hdlr.image2.setVisibility(View.VISIBLE);
            }else{
                hdlr.image2.setVisibility(View.GONE);
            }
            hdlr.text.setText(r.text);
            if (!r.enabled)
                hdlr.text.setTextColor(0x78ffffff);
            if (r.text02 != null)
                hdlr.text02.setText(r.text02);
        }
        return view;
    }
    
    /**
     * Colors the sender text by fromID: one color for 0 and another for every other value. The
     * message text is always light grey.
     */
    protected View getViewChatRow(int pos, View view, View.OnClickListener listener) {
        ChatRow r = (ChatRow) rows[pos];
        ChatRowViewHolder hdlr = null;
        // Always inflate a fresh view; recycled views may belong to another row type
        if (true) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.chatrow0, null, false);
            hdlr = new ChatRowViewHolder();
            hdlr.position = pos;
            hdlr.fromText = (TextView) view.findViewById(R.id.fromText);
            hdlr.msgText = (TextView) view.findViewById(R.id.msgText);
            view.setTag(hdlr);
        } else {
            hdlr = (ChatRowViewHolder) view.getTag();
        }
        {
            hdlr.fromText.setText(r.fromText);
            hdlr.fromText.setTextColor(r.fromID == 0 ? 0xffee9900 : 0xff33ee00);
            hdlr.msgText.setText(r.msgText);
            hdlr.msgText.setTextColor(0xffdcdcdc);
        }
        return view;
    }
    
    /**
     * Unlike the other builders, this one reuses a passed-in view and reads its holder from the
     * tag. The icon is hidden when iconID1 is -1, and null texts are shown as empty strings.
     */
    protected View getViewRecentRow(int pos, View view, View.OnClickListener listener) {
        RecentRow r = (RecentRow) rows[pos];
        RecentRowViewHolder hdlr = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.recentrow, null, false);
            hdlr = new RecentRowViewHolder();
            hdlr.image1 = (ImageView) view.findViewById(R.id.icon1);
            hdlr.textDate = (TextView) view.findViewById(R.id.textDate);
            hdlr.text1 = (TextView) view.findViewById(R.id.text1);
            hdlr.text2 = (TextView) view.findViewById(R.id.text2);
            view.setTag(hdlr);
        } else {
            hdlr = (RecentRowViewHolder) view.getTag();
        }
        if (r.iconID1 != -1) {
            hdlr.image1.setImageResource(r.iconID1);
            hdlr.image1.setVisibility(View.VISIBLE);
        }else{
            hdlr.image1.setVisibility(View.GONE);
        }
        hdlr.textDate.setText(r.textDate != null ? r.textDate : "");
        hdlr.text1.setText(r.text1 != null ? r.text1 : "");
        hdlr.text2.setText(r.text2 != null ? r.text2 : "");
        return view;
    }
    
    /**
     * position is filled in only by the check and chat row builders.
     */
    public abstract class GenericRowViewHolder {
        int position;
    }
    
    /**
     * checked always matches the image shown, because setChecked updates both and toggle goes
     * through setChecked.
     */
    public class ChkRowViewHolder extends GenericRowViewHolder {
        ImageView img;
        TextView text, text02;
        boolean checked;
        public void toggle() {
            setChecked(!checked);
        }
        public void setChecked(boolean val) {
            checked = val;
            img.setImageResource(checked ? R.drawable.check : R.drawable.uncheck);
        }
        public boolean checked() {
            return checked;
        }
    }
    
    /**
     * text02 stays null when the row was built without a subtitle.
     */
    public class IconRowViewHolder extends GenericRowViewHolder{
        public ImageView image;
        public ImageView image2 = null;
        public TextView text;
        public TextView text02 = null;
    }
    
    public class RecentRowViewHolder extends GenericRowViewHolder{
        public ImageView image1 = null;
        public TextView textDate = null;
        public TextView text1 = null;
        public TextView text2 = null;
    }
    
    public class ChatRowViewHolder extends GenericRowViewHolder{
        TextView fromText, msgText;
    }
}
