/*
 * Shows a list of subscription payments supplied by the host. setContent stores the list and the
 * ViewPaymentsActivity. onCreateView then inflates the layout, and setView binds an adaptor that
 * also gets this fragment and the activity. Because setContent does not rebind, content given
 * after the view exists is not shown until the view is rebuilt.
 */
package in.net.telneren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.R;
import in.net.telneren.activity.ViewPaymentsActivity;
import in.net.telneren.adapter.SubscriptionTransactionAdaptor;
import in.net.telneren.domain.PaymentDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the subscription payments handed over through setContent, or shows a "no transactions"
 * label when there are none.
 */
public class SubscriptionTransactionFragment extends Fragment {

    RecyclerView subscriptionTransactionRecyclerView;
    SubscriptionTransactionAdaptor subscriptionTransactionAdaptor;
    TextView noSubscriptionTransactionLabel;

    /**
     * There is no default list, so this stays null until setContent is called.
     */
    List<PaymentDomain> subscriptionDomain;
    /**
     * Only passed through to the adaptor and never used directly here.
     */
    ViewPaymentsActivity viewPaymentsActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_subscription_transaction, container, false);
        subscriptionTransactionRecyclerView = view.findViewById(R.id.subscriptionTransactionRecyclerView);
        noSubscriptionTransactionLabel = view.findViewById(R.id.no_subscription_transaction);
        setView();
        return view;
    }

    /**
     * Must be called before the view is created, because onCreateView calls setView, which calls
     * size() on this list.
     */
    public void setContent(List<PaymentDomain> subscriptionDomain, ViewPaymentsActivity viewPaymentsActivity) {
        this.subscriptionDomain = subscriptionDomain;
        this.viewPaymentsActivity = viewPaymentsActivity;
    }

    public void setView() {
        // A size of 0 shows the label and binds an adaptor over a new empty list, so the recycler
        // view always has an adaptor.
        if (subscriptionDomain.size() <= 0) {
            noSubscriptionTransactionLabel.setVisibility(View.VISIBLE);
            subscriptionTransactionAdaptor = new SubscriptionTransactionAdaptor(getActivity(), SubscriptionTransactionFragment.this, new ArrayList<PaymentDomain>(), viewPaymentsActivity);
            subscriptionTransactionRecyclerView.setAdapter(subscriptionTransactionAdaptor);
            subscriptionTransactionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            noSubscriptionTransactionLabel.setVisibility(View.GONE);
            // When the list is non-empty, the adaptor receives the host's list object itself.
            subscriptionTransactionAdaptor = new SubscriptionTransactionAdaptor(getActivity(), SubscriptionTransactionFragment.this, subscriptionDomain, viewPaymentsActivity);
            subscriptionTransactionRecyclerView.setAdapter(subscriptionTransactionAdaptor);
            // Both branches set a new vertical LinearLayoutManager each time setView runs.
            subscriptionTransactionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
    }
}
