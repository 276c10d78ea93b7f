/*
 * Shows a list of deposit transactions supplied by the host. The host calls setContent with the
 * list and the ViewPaymentsActivity. onCreateView then inflates the layout, and setView binds an
 * adaptor that also gets this fragment and the activity. setContent never calls setView, so a
 * later setContent shows only once the view is built again.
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
import in.net.telneren.adapter.SecurityDepositTransactionAdaptor;
import in.net.telneren.domain.PaymentDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the security deposit payments and refunds handed over through setContent, or shows a
 * "no transactions" label when there are none.
 */
public class SecurityDepositTransactionFragment extends Fragment {

    RecyclerView securityDepositTransactionRecyclerView;
    SecurityDepositTransactionAdaptor securityDepositTransactionAdaptor;
    TextView noSecurityDepositTransactionLabel;

    /**
     * There is no default list, so this stays null until setContent.
     */
    List<PaymentDomain> securityDepositDomain;
    /**
     * Only handed on to the adaptor. This fragment calls nothing on it.
     */
    ViewPaymentsActivity viewPaymentsActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_security_deposit_transaction, container, false);
        securityDepositTransactionRecyclerView = view.findViewById(R.id.securityDepositTransactionRecyclerView);
        noSecurityDepositTransactionLabel = view.findViewById(R.id.no_security_deposit);
        setView();
        return view;
    }

    /**
     * Must be called before the view is created, because onCreateView calls setView, which calls
     * size() on this list.
     */
    public void setContent(List<PaymentDomain> securityDepositDomain, ViewPaymentsActivity viewPaymentsActivity) {
        this.securityDepositDomain = securityDepositDomain;
        this.viewPaymentsActivity = viewPaymentsActivity;
    }

    public void setView() {
        // An empty list still gets an adaptor over a new empty list, so the recycler view is never
        // left without one.
        if (securityDepositDomain.size() <= 0) {
            noSecurityDepositTransactionLabel.setVisibility(View.VISIBLE);
            securityDepositTransactionAdaptor = new SecurityDepositTransactionAdaptor(getActivity(), SecurityDepositTransactionFragment.this, new ArrayList<PaymentDomain>(), viewPaymentsActivity);
            securityDepositTransactionRecyclerView.setAdapter(securityDepositTransactionAdaptor);
            securityDepositTransactionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            noSecurityDepositTransactionLabel.setVisibility(View.GONE);
            // When the list is non-empty, the adaptor gets the host's own list object.
            securityDepositTransactionAdaptor = new SecurityDepositTransactionAdaptor(getActivity(), SecurityDepositTransactionFragment.this, securityDepositDomain, viewPaymentsActivity);
            securityDepositTransactionRecyclerView.setAdapter(securityDepositTransactionAdaptor);
            // The layout manager is set on every bind, in both branches, so the list has one
            // whatever branch ran.
            securityDepositTransactionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
    }
}
