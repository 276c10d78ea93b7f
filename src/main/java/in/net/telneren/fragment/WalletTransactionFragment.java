/*
 * Lists wallet payments in a vertical RecyclerView, with a label shown instead when there are
 * none. The caller hands over the payments and the owning ViewPaymentsActivity through setContent,
 * which must happen before the view is created, since onCreateView calls setView at once and
 * setView reads the list. The adapter receives this fragment and the activity along with the
 * items.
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
import in.net.telneren.adapter.WalletTransactionAdaptor;
import in.net.telneren.domain.PaymentDomain;

import java.util.ArrayList;
import java.util.List;

public class WalletTransactionFragment extends Fragment {

    RecyclerView walletTransactionRecyclerView;
    WalletTransactionAdaptor walletTransactionAdaptor;
    TextView noWalletTransactionLabel;

    List<PaymentDomain> walletDomain;
    ViewPaymentsActivity viewPaymentsActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_wallet_transaction, container, false);
        walletTransactionRecyclerView = view.findViewById(R.id.walletTransactionRecyclerView);
        noWalletTransactionLabel = view.findViewById(R.id.no_wallet_transaction);
        // Populates the list right after both views are found, since setView touches each of them.
        setView();
        return view;
    }

    public void setContent(List<PaymentDomain> walletDomain, ViewPaymentsActivity viewPaymentsActivity) {
        this.walletDomain = walletDomain;
        this.viewPaymentsActivity = viewPaymentsActivity;
    }

    public void setView() {
        // An empty list shows the label and gives the adapter a fresh empty list; otherwise the
        // label is removed from layout and the given list is used. Either way a new adapter and a
        // linear layout manager are set.
        if (walletDomain.size() <= 0) {
            noWalletTransactionLabel.setVisibility(View.VISIBLE);
            walletTransactionAdaptor = new WalletTransactionAdaptor(getActivity(), WalletTransactionFragment.this, new ArrayList<PaymentDomain>(), viewPaymentsActivity);
            walletTransactionRecyclerView.setAdapter(walletTransactionAdaptor);
            walletTransactionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            noWalletTransactionLabel.setVisibility(View.GONE);
            walletTransactionAdaptor = new WalletTransactionAdaptor(getActivity(), WalletTransactionFragment.this, walletDomain, viewPaymentsActivity);
            walletTransactionRecyclerView.setAdapter(walletTransactionAdaptor);
            walletTransactionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
    }
}
