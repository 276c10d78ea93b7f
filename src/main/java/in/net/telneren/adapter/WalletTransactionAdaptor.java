/*
 * Lists wallet payments in a RecyclerView using the same row layout as the subscription list, with
 * the membership name hidden. Each row shows the amount and a shortened timestamp, and maps the
 * payment status to PENDING, SUCCESS or FAILED. Pending rows show a button that asks the
 * activity's payment service to refresh that payment by id. The payment list is held by reference,
 * and every row uses the adapter's context, activity and loading dialog.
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
import in.net.telneren.fragment.WalletTransactionFragment;
import in.net.telneren.utils.CustomLoaderDialog;

import java.util.List;

public class WalletTransactionAdaptor extends RecyclerView.Adapter<WalletTransactionAdaptor.WalletTransactionHolder> {

    WalletTransactionFragment walletTransactionFragment;
    List<PaymentDomain> walletDomains;
    Context context;
    private CustomLoaderDialog loadingView;
    ViewPaymentsActivity viewPaymentsActivity;

    public WalletTransactionAdaptor(
            Context context,
            WalletTransactionFragment walletTransactionFragment,
            List<PaymentDomain> walletDomains,
            ViewPaymentsActivity viewPaymentsActivity) {

        this.context = context;
        this.walletTransactionFragment = walletTransactionFragment;
        this.walletDomains = walletDomains;
        this.viewPaymentsActivity = viewPaymentsActivity;
    }

    @NonNull
    @Override
    public WalletTransactionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_transaction, parent, false);
        return new WalletTransactionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WalletTransactionHolder holder, int position) {
        PaymentDomain walletDomain = walletDomains.get(position);
        holder.amount.setText("\u20B9" + walletDomain.getAmount());
        // Keeps the first 16 characters of createdOn, so a null or shorter string throws here.
        holder.paidOn.setText(walletDomain.getCreatedOn().substring(0, 16));
        // The shared layout has a membership name field, and it is hidden on every bind, so no
        // wallet row ever shows it.
        holder.membershipName.setVisibility(View.GONE);

        // Null is checked first so the later equals calls cannot hit a null status; null and the
        // two pending values all show as PENDING with the refresh button.
        if (walletDomain.getStatus() == null) {
            holder.transactionStatus.setText("PENDING");
            holder.amount.setTextColor(Color.parseColor("#F67012"));
            holder.updateStatus.setVisibility(View.VISIBLE);
        } else if (walletDomain.getStatus().equals("PAYMENT_INITIATED") ||
                walletDomain.getStatus().equals("PAYMENT_PENDING")) {
            holder.transactionStatus.setText("PENDING");
            holder.amount.setTextColor(Color.parseColor("#F67012"));
            holder.updateStatus.setVisibility(View.VISIBLE);
        } else {
            // Any status other than TXN_SUCCESS and the pending values falls to FAILED, so an
            // unknown value is never shown as pending.
            if (walletDomain.getStatus().equals("TXN_SUCCESS")) {
                holder.amount.setTextColor(Color.parseColor("#33F03B"));
                holder.transactionStatus.setText("SUCCESS");
            } else {
                holder.transactionStatus.setText("FAILED");
                holder.amount.setTextColor(Color.parseColor("#FF0000"));
            }
            // Hiding the button explicitly matters because a recycled row keeps the visibility it
            // was given when it last showed a pending payment.
            holder.updateStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return walletDomains.size();
    }

    public class WalletTransactionHolder extends RecyclerView.ViewHolder {
        TextView amount, transactionStatus, paidOn, membershipName;
        Button updateStatus;

        private WalletTransactionHolder(@NonNull View itemView) {
            super(itemView);
            // Every holder creation replaces the adapter-wide loadingView, and the click lambda
            // reads the field at tap time, so the dialog shown and passed on is the one created
            // last.
            loadingView = new CustomLoaderDialog(context);
            amount = itemView.findViewById(R.id.transaction_amount);
            transactionStatus = itemView.findViewById(R.id.transaction_status);
            paidOn = itemView.findViewById(R.id.paid_on);
            membershipName = itemView.findViewById(R.id.membership_name);

            updateStatus = itemView.findViewById(R.id.update_transaction_status);
            updateStatus.setOnClickListener(v -> {
                // The position is read at click time and is NO_POSITION (-1) while a layout change
                // is pending, and the tap is then ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                loadingView.show();
                PaymentDomain paymentDomain = walletDomains.get(getAdapterPosition());
                // Page index 0 marks this list's page in the activity; it is set before the status
                // update starts.
                viewPaymentsActivity.setPageIndex(0);
                viewPaymentsActivity.paymentService.updatePaymentStatus(
                        context, viewPaymentsActivity, paymentDomain.getPaymentId(), loadingView);
            });
        }
    }

}
