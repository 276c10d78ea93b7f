/*
 * RecyclerView adapter that shows each discount as one image row. Rows are inflated from
 * view_discount. Each bind loads the discount's image URL with Picasso into that row's ImageView.
 * The item count is the size of the list given to the constructor.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import in.net.telneren.R;
import in.net.telneren.domain.UserDiscountDomain;

import java.util.Collections;
import java.util.List;

public class DiscountAdaptor extends RecyclerView.Adapter<DiscountAdaptor.DiscountViewHolder> {

    /**
     * The constructor overwrites this empty default, so a null list passed in makes getItemCount
     * throw NullPointerException.
     */
    List<UserDiscountDomain> userDiscountsData = Collections.emptyList();

    LayoutInflater inflater;
    private Gson gson;
    private Context context, intentContext;

    public DiscountAdaptor(Context context, Context intentContext, List<UserDiscountDomain> userDiscounts) {
        this.context = context;
        this.intentContext = intentContext;
        inflater = LayoutInflater.from(context);
        this.userDiscountsData = userDiscounts;
        gson = new GsonBuilder().create();
    }

    @Override
    public DiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_discount, parent, false);
        return new DiscountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DiscountViewHolder holder, final int position) {
        // The item is serialized to JSON and parsed back, which gives a new UserDiscountDomain
        // with the same fields. The element in the list is not changed.
        String json = gson.toJson(userDiscountsData.get(position));
        UserDiscountDomain userDiscount = gson.fromJson(json, UserDiscountDomain.class);
        // Picasso loads the image asynchronously. Binding a recycled holder again issues a new
        // request for the same ImageView.
        Picasso.with(context).load(userDiscount.getDiscount().getDiscountUrl()).into(holder.discountImage);
    }

    @Override
    public int getItemCount() {
        return userDiscountsData.size();
    }

    class DiscountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView discountImage;

        public DiscountViewHolder(View itemView) {
            super(itemView);
            discountImage = itemView.findViewById(R.id.discount_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
