/*
 * Lists security-deposit payment records in a RecyclerView, colouring the amount and setting the
 * status text and one action button per record from its transaction type and status string. The
 * button's label, set during binding, also decides what a tap does. "Request refund" starts a
 * refund; any other label asks for a status update, chosen by the record's transaction type. Each
 * tap shows the shared loader dialog, sets page index 2 on the payments activity, and then hands
 * the dialog to the activity's paymentService together with the context.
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
import in.net.telneren.fragment.SecurityDepositTransactionFragment;
import in.net.telneren.utils.CustomLoaderDialog;

import java.util.List;

public class SecurityDepositTransactionAdaptor extends RecyclerView.Adapter<SecurityDepositTransactionAdaptor.SecurityDepositTransactionHolder> {

    Context context;
    /**
     * Shared by all rows and replaced each time a holder is constructed; the click lambdas read
     * this field when tapped, so every row shows the dialog made for the most recently created
     * holder.
     */
    private CustomLoaderDialog loadingView;
    SecurityDepositTransactionFragment securityDepositTransactionFragment;
    List<PaymentDomain> SecurityDepositDomains;
    ViewPaymentsActivity viewPaymentsActivity;

    public SecurityDepositTransactionAdaptor(Context context, SecurityDepositTransactionFragment securityDepositTransactionFragment, List<PaymentDomain> securityDepositDomains, ViewPaymentsActivity viewPaymentsActivity) {
        this.context = context;
        this.securityDepositTransactionFragment = securityDepositTransactionFragment;
        this.SecurityDepositDomains = securityDepositDomains;
        this.viewPaymentsActivity = viewPaymentsActivity;
    }

    @NonNull
    @Override
    public SecurityDepositTransactionAdaptor.SecurityDepositTransactionHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_transaction, viewGroup, false);
        return new SecurityDepositTransactionAdaptor.SecurityDepositTransactionHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SecurityDepositTransactionAdaptor.SecurityDepositTransactionHolder securityDepositTransactionHolder, int position) {
        PaymentDomain securityDepositDomain = SecurityDepositDomains.get(position);
        securityDepositTransactionHolder.amount.setText(String.format("₹%s", securityDepositDomain.getAmount()));
        // Keeps only the first 16 characters of the creation timestamp; a value shorter than 16
        // characters throws StringIndexOutOfBoundsException.
        securityDepositTransactionHolder.paidOn.setText(securityDepositDomain.getCreatedOn().substring(0, 16));
        securityDepositTransactionHolder.membershipName.setVisibility(View.GONE);
        // Reset on every bind because a recycled row may still carry "Request refund" from a
        // SUCCESS entry, and the click handler decides its action from this label.
        securityDepositTransactionHolder.updateStatus.setText("Update status");

        // Type 1 records show only as PENDING (for PAYMENT_INITIATED or PAYMENT_PENDING, with the
        // update button) or as FAILURE (anything else, with no button). Every other type maps
        // SUCCESS to a refund button and REFUNDED to REFUND SUCCESS with no button; any remaining
        // status shows its raw text with the update button. A null status throws
        // NullPointerException on the first equals.
        if (securityDepositDomain.getTransactionType() == 1) {
            if (securityDepositDomain.getStatus().equals("PAYMENT_INITIATED") || securityDepositDomain.getStatus().equals("PAYMENT_PENDING")) {
                securityDepositTransactionHolder.transactionStatus.setText("PENDING");
                securityDepositTransactionHolder.amount.setTextColor(Color.parseColor("#F67012"));
                securityDepositTransactionHolder.updateStatus.setVisibility(View.VISIBLE);
            } else {
                securityDepositTransactionHolder.transactionStatus.setText("FAILURE");
                securityDepositTransactionHolder.updateStatus.setVisibility(View.GONE);
                securityDepositTransactionHolder.amount.setTextColor(Color.parseColor("#FF0000"));
            }
        } else {
            if (securityDepositDomain.getStatus().equals("SUCCESS")) {
                securityDepositTransactionHolder.transactionStatus.setText("SUCCESS");
                securityDepositTransactionHolder.amount.setTextColor(Color.parseColor("#33F03B"));
                securityDepositTransactionHolder.updateStatus.setText("Request refund");
                securityDepositTransactionHolder.updateStatus.setVisibility(View.VISIBLE);
            } else if (securityDepositDomain.getStatus().equals("REFUNDED")) {
                securityDepositTransactionHolder.transactionStatus.setText("REFUND SUCCESS");
                securityDepositTransactionHolder.amount.setTextColor(Color.parseColor("#33F03B"));
                securityDepositTransactionHolder.updateStatus.setVisibility(View.GONE);
            } else {
                if (securityDepositDomain.getStatus().equals("PENDING")) {
                    securityDepositTransactionHolder.amount.setTextColor(Color.parseColor("#F67012"));
                }
                securityDepositTransactionHolder.transactionStatus.setText(securityDepositDomain.getStatus());
                securityDepositTransactionHolder.updateStatus.setVisibility(View.VISIBLE);
            }


        }
    }

    @Override
    public int getItemCount() {
        return SecurityDepositDomains.size();
    }

    public class SecurityDepositTransactionHolder extends RecyclerView.ViewHolder {
        TextView amount, transactionStatus;
        TextView paidOn, membershipName;
        Button updateStatus;

        private SecurityDepositTransactionHolder(View view) {
            super(view);
            loadingView = new CustomLoaderDialog(context);
            amount = view.findViewById(R.id.transaction_amount);
            transactionStatus = view.findViewById(R.id.transaction_status);
            paidOn = view.findViewById(R.id.paid_on);
            membershipName = view.findViewById(R.id.membership_name);
            updateStatus = view.findViewById(R.id.update_transaction_status);
            updateStatus.setOnClickListener(v -> {
                // A tap while a layout change is pending (NO_POSITION) is ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                loadingView.show();
                viewPaymentsActivity.setPageIndex(2);
                // The refund path does not look up the row's record; it passes the fragment's
                // activity instead of a payment id.
                if (updateStatus.getText().equals("Request refund")) {
                    viewPaymentsActivity.paymentService.refundSecurityDeposit(context, securityDepositTransactionFragment.getActivity(), loadingView);
                } else {
                    // Reached only on the update path, after the early return above has ruled out
                    // NO_POSITION, so this index points at a bound row.
                    PaymentDomain securityDepositDomain = SecurityDepositDomains.get(getAdapterPosition());
                    // Type 1 updates by the record's own payment id; other types call the
                    // refund-status update, which takes no id.
                    if (securityDepositDomain.getTransactionType() == 1) {
                        viewPaymentsActivity.paymentService.updatePaymentStatus(context, viewPaymentsActivity, securityDepositDomain.getPaymentId(), loadingView);
                    } else {
                        viewPaymentsActivity.paymentService.updateRefundPaymentStatus(context, viewPaymentsActivity, loadingView);
                    }
                }
            });
        }

    }
}
