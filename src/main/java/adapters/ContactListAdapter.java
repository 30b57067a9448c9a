/*
 * Shows MainActivity's static selectedNumbers list in a RecyclerView, reading the list live
 * whenever it counts or binds rows. Rows change only after whoever edits the list calls one of the
 * adapter's notify methods.
 */
package adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbera.writesmsbyvoice.MainActivity;
import com.norbera.writesmsbyvoice.R;

/**
 * Lists the numbers added to MainActivity.selectedNumbers, one row each.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.NumberHolder> {

    private final Context context;

    public ContactListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public NumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of item_contact is cast to TextView, so that layout must be a single TextView;
        // it serves as both the holder's view and its text.
        return new NumberHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(NumberHolder holder, int position) {
        holder.number.setText(MainActivity.selectedNumbers.get(position));
    }

    @Override
    public int getItemCount() {
        return MainActivity.selectedNumbers.size();
    }

    static class NumberHolder extends RecyclerView.ViewHolder {
        final TextView number;

        NumberHolder(TextView number) {
            super(number);
            this.number = number;
        }
    }
}
