/*
 * Lists subscription payments in a RecyclerView, one row per PaymentDomain, showing the amount, a
 * timestamp, the membership name and a status label derived from the payment status. A missing,
 * initiated or pending status counts as pending and shows a button that asks the activity's
 * payment service to refresh that payment. Any other status is treated as final and hides the
 * button. The payment list is held by reference, and the context, the activity and one loading
 * dialog are held by the adapter and used by every row's button.
 */
package in.net.telneren.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.R;
import in.net.telneren.activity.ViewPaymentsActivity;
import in.net.telneren.domain.PaymentDomain;
import in.net.telneren.fragment.SubscriptionTransactionFragment;
import in.net.telneren.utils.CustomLoaderDialog;

import java.util.List;

public class SubscriptionTransactionAdaptor
        extends RecyclerView.Adapter<SubscriptionTransactionAdaptor.SubscriptionTransactionHolder> {

    SubscriptionTransactionFragment subscriptionTransactionFragment;
    List<PaymentDomain> subscriptionDomains;
    Context context;
    private CustomLoaderDialog loadingView;
    ViewPaymentsActivity viewPaymentsActivity;

    public SubscriptionTransactionAdaptor(
            Context context,
            SubscriptionTransactionFragment subscriptionTransactionFragment,
            List<PaymentDomain> subscriptionDomains,
            ViewPaymentsActivity viewPaymentsActivity) {

        this.context = context;
        this.subscriptionTransactionFragment = subscriptionTransactionFragment;
        this.subscriptionDomains = subscriptionDomains;
        this.viewPaymentsActivity = viewPaymentsActivity;
    }

    @NonNull
    @Override
    public SubscriptionTransactionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_transaction, parent, false);
        return new SubscriptionTransactionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionTransactionHolder holder, int position) {
        PaymentDomain subscriptionDomain = subscriptionDomains.get(position);
        holder.amount.setText("\u20B9" + subscriptionDomain.getAmount());
        // Keeps the first 16 characters of createdOn, so a null or shorter string throws here.
        holder.paidOn.setText(subscriptionDomain.getCreatedOn().substring(0, 16));
        holder.membershipName.setText(subscriptionDomain.getMembershipName());
        // Null is checked first so the equals calls below never run on a null status; it is shown
        // as pending.
        if (subscriptionDomain.getStatus() == null) {
            holder.transactionStatus.setText("PENDING");
            holder.amount.setTextColor(Color.parseColor("#F67012"));
            holder.updateStatus.setVisibility(View.VISIBLE);
        } else if (subscriptionDomain.getStatus().equals("PAYMENT_INITIATED") ||
                subscriptionDomain.getStatus().equals("PAYMENT_PENDING")) {
            holder.transactionStatus.setText("PENDING");
            holder.amount.setTextColor(Color.parseColor("#F67012"));
            holder.updateStatus.setVisibility(View.VISIBLE);
        } else {
            // Every status other than the two pending values ends up here, so an unknown value is
            // labelled FAILURE rather than pending.
            if (subscriptionDomain.getStatus().equals("TXN_SUCCESS")) {
                holder.transactionStatus.setText("SUCCESS");
                holder.amount.setTextColor(Color.parseColor("#32CD32"));
            } else {
                holder.transactionStatus.setText("FAILURE");
                holder.amount.setTextColor(Color.parseColor("#FF0000"));
            }
            // Rows are recycled, so the button must be hidden explicitly for final states, or it
            // would keep the visibility of a pending row bound earlier.
            holder.updateStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return subscriptionDomains.size();
    }


    public class SubscriptionTransactionHolder extends RecyclerView.ViewHolder {
        TextView amount, transactionStatus, paidOn, membershipName;
        Button updateStatus;

        private SubscriptionTransactionHolder(@NonNull View itemView) {

            super(itemView);
            // Each new holder replaces the adapter's single loadingView, and the click handler
            // reads that field when tapped, so a tap shows and hands over whichever dialog was
            // created last.
            loadingView = new CustomLoaderDialog(context);
            amount = itemView.findViewById(R.id.transaction_amount);
            transactionStatus = itemView.findViewById(R.id.transaction_status);
            paidOn = itemView.findViewById(R.id.paid_on);
            membershipName = itemView.findViewById(R.id.membership_name);

            updateStatus = itemView.findViewById(R.id.update_transaction_status);
            updateStatus.setOnClickListener(v -> {
                // The position is read at click time so the row's current item is used. It is
                // NO_POSITION (-1) while a layout change is pending, and the tap is then ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                loadingView.show();
                PaymentDomain paymentDomain = subscriptionDomains.get(getAdapterPosition());
                // Index 1 is this list's page in the activity; the wallet list sets 0 at the same
                // step, before the status update starts.
                viewPaymentsActivity.setPageIndex(1);
                viewPaymentsActivity.paymentService.updatePaymentStatus(
                        context, viewPaymentsActivity, paymentDomain.getPaymentId(), loadingView);
            });
        }
    }

}
