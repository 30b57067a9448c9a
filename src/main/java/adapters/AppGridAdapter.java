/*
 * Backs a grid of catalog apps. getCount takes its size from the names list. getView binds the
 * name and has Picasso load the icon URL into the cell. getItem returns the link at the same
 * index.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.writesmsbyvoice.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid of catalog apps: each cell shows the app's icon, loaded from its URL, and its name. The
 * three lists share one index per app.
 */
public class AppGridAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> appLinks;
    private final ArrayList<String> iconUrls;
    private final ArrayList<String> appNames;

    /**
     * The lists are kept by reference, not copied. appLinks and iconUrls must each hold at least
     * as many entries as appNames, or getItem or getView throws for the extra positions.
     */
    public AppGridAdapter(Context context, ArrayList<String> appLinks, ArrayList<String> iconUrls, ArrayList<String> appNames) {
        this.context = context;
        this.appLinks = appLinks;
        this.iconUrls = iconUrls;
        this.appNames = appNames;
    }

    @Override
    public int getCount() {
        return appNames.size();
    }

    @Override
    public Object getItem(int position) {
        return appLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A cell is inflated only when no recycled view is offered. A recycled cell gets its
            // name and icon request set again below, so it does not keep an earlier app's name.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvAppName)).setText(appNames.get(position));
        Picasso.with(context).load(iconUrls.get(position)).into((ImageView) convertView.findViewById(R.id.ivAppIcon));
        return convertView;
    }
}
