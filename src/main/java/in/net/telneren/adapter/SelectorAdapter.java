/*
 * Shows a list of IssueSolutionDomain items in a RecyclerView, one row per item, with the item's
 * solution text in one TextView and its descriptions joined into a numbered block in another. The
 * constructor stores the list without copying it, so every bind and count reads the list as it is
 * at that moment, and changes to it need the matching notify call. The holder looks up its views
 * once when it is created, and binding only sets text.
 */
package in.net.telneren.adapter;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.R;
import in.net.telneren.domain.IssueSolutionDomain;

import java.util.List;

public class SelectorAdapter extends RecyclerView.Adapter<SelectorAdapter.SelectorViewHolder> {

    List<IssueSolutionDomain> selectorData;
    RecyclerView recyclerView;
    View prevView=null;

    private Activity activity;


    public SelectorAdapter(List<IssueSolutionDomain> selectorData, Activity activity){
        this.selectorData=selectorData;
        this.activity=activity;
    }

    @Override
    public SelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.view_selector,parent,
                false);
        return new SelectorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectorViewHolder holder, int position) {
        IssueSolutionDomain issueDomain=selectorData.get(position);

        holder.listdata.setText(issueDomain.getSolutionData());
        // Numbered list of descriptions, separated by blank lines
        StringBuilder sb=new StringBuilder();
        // The counter starts at zero on each bind, so every row's numbering begins at 1. For
        // descriptions ["Restart", "Call support"] the text is "1) Restart\n\n2) Call
        // support\n\n", and an empty list leaves the TextView blank.
        int i=0;
        for(String desc:issueDomain.getDescriptions()){
            i++;
            sb.append(i+") " +desc+"\n\n");
        }

        holder.listDesc.setText(new SpannableStringBuilder(sb.toString()));

    }
    @Override
    public int getItemCount() {
        return selectorData.size();
    }

    class SelectorViewHolder extends RecyclerView.ViewHolder{
        TextView listdata;
        TextView listDesc;
        ImageView downarrow,uparrow;
        RelativeLayout selectDistLay;


        public SelectorViewHolder(View itemView) {
            super(itemView);

            listdata=itemView.findViewById(R.id.listdata);
            listDesc=itemView.findViewById(R.id.listdescription);
            selectDistLay=itemView.findViewById(R.id.opendata);
            downarrow=itemView.findViewById(R.id.downarrow);
            uparrow=itemView.findViewById(R.id.uparrow);
        }
    }
}
