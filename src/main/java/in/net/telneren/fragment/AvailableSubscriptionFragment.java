/*
 * Shows the plans the user can buy and turns a tap on a plan into a payment-screen launch. The
 * host hands over content through setCotent, which may arrive before or after onCreateView. Both
 * paths end in setView, which builds a new adaptor with this fragment as its callback. The adaptor
 * then calls initiatePayment or showWallet, and each starts another activity.
 */
package in.net.telneren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.PaymentActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.adapter.AvailableSubscriptionAdaptor;
import in.net.telneren.domain.SubscriptionDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * The Available tab of the subscription screen. It lists the plans handed over through setCotent,
 * or shows a "no subscription" label when there are none, and starts the payment of a plan.
 */
public class AvailableSubscriptionFragment extends Fragment implements AvailableSubscriptionAdaptor.paymentCallBack {

    RecyclerView availableSubscriptionRecyclerView;
    AvailableSubscriptionAdaptor availableSubscriptionAdaptor;
    TextView noSubscriptionLabel;

    /**
     * It starts as an empty list, so setView works and shows the empty label even when the view is
     * created before setCotent is called.
     */
    List<SubscriptionDomain> availableSubscriptions = new ArrayList<>();
    /**
     * The showArea and member flags are passed unchanged to the adaptor on every setView, and this
     * fragment never reads them itself.
     */
    boolean showArea;
    boolean member;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_available_subscription, container, false);
        availableSubscriptionRecyclerView = view.findViewById(R.id.availableSubscriptionRecyclerView);
        noSubscriptionLabel = view.findViewById(R.id.available_no_subscription);
        // Binds whatever content is held now. If setCotent arrives later, it rebinds.
        setView();
        return view;
    }

    /**
     * May be called before or after the view exists. The values are kept, and the list is rebound
     * at once when the view is already there.
     */
    public void setCotent(List<SubscriptionDomain> availableSubscriptions, boolean showArea, boolean member) {
        this.availableSubscriptions = availableSubscriptions;
        this.showArea = showArea;
        this.member = member;
        // The recycler view field stays null until onCreateView has run, so it serves as the test
        // for whether the view exists.
        if (availableSubscriptionRecyclerView != null) {
            setView();
        }
    }

    public void setView() {
        // A size of 0 shows the label. The adaptor is still built over the empty list, so the
        // recycler view always has one.
        if (availableSubscriptions.size() <= 0) {
            noSubscriptionLabel.setVisibility(View.VISIBLE);
        } else {
            noSubscriptionLabel.setVisibility(View.GONE);
        }
        // A new adaptor is made on every call, so a new list replaces the old rows outright.
        availableSubscriptionAdaptor = new AvailableSubscriptionAdaptor(AvailableSubscriptionFragment.this, getActivity(), availableSubscriptions, showArea, member);
        availableSubscriptionRecyclerView.setAdapter(availableSubscriptionAdaptor);
        availableSubscriptionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Opens the payment screen for the plan. No wallet amount is passed, so the payment screen
     * loads the balance itself. The subscription screen is closed, because the payment screen
     * opens a fresh one when it is left.
     */
    @Override
    public void initiatePayment(long id, String type, String name, Double amount) {
        Intent paymentsIntent = new Intent(getActivity(), PaymentActivity.class);
        paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE_ID", id);
        paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE_LABEL", type);
        paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE", name);
        // The amount is unboxed into a primitive double extra, so the adaptor must pass a non-null
        // value.
        paymentsIntent.putExtra("EXTRA_PAYMENT_COST", amount.doubleValue());
        startActivity(paymentsIntent);
        getActivity().finish();
    }

    @Override
    public void showWallet() {
        // Unlike initiatePayment, this leaves the subscription screen open beneath the wallet, so
        // Back returns here.
        startActivity(new Intent(getActivity(), WalletActivity.class));
    }
}
