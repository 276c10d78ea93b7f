/*
 * Shows the user's subscriptions and handles ending one. Content arrives through setCotent before
 * or after the view exists, and setView rebuilds the adaptor with this fragment as its delete
 * callback. A delete shows the loader, registers this fragment on the shared
 * UserSubscriptionService instance and asks it to delete. The service answers through
 * showSubscription, showError or showUpdatingPayment.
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

import in.net.telneren.activity.R;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.UpdatingPaymentStatusActivity;
import in.net.telneren.adapter.AvailedSubscriptionAdaptor;
import in.net.telneren.domain.SubscriptionDomain;
import in.net.telneren.services.UserSubscriptionService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Availed tab of the subscription screen. It lists the user's subscriptions handed over
 * through setCotent and ends one on request through UserSubscriptionService, which reports back
 * here.
 */
public class AvailedSubscriptionFragment extends Fragment implements AvailedSubscriptionAdaptor.deleteSubscriptionCallBack, UserSubscriptionService.subscriptionReloadCallBack {

    RecyclerView availedSubscriptionRecyclerView;
    AvailedSubscriptionAdaptor availedSubscriptionAdaptor;
    TextView noSubscriptionLabel;
    /**
     * The loader is created in onCreateView, so deleteSubscription and the result callbacks expect
     * the view to have been made.
     */
    CustomLoaderDialog loadingView;

    /**
     * It starts as an empty list, so setView shows the empty label if the view is created before
     * setCotent.
     */
    List<SubscriptionDomain> availedSubscriptions = new ArrayList<>();
    boolean showArea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_availed_subscription, container, false);
        availedSubscriptionRecyclerView = view.findViewById(R.id.availedSubscriptionRecyclerView);
        noSubscriptionLabel = view.findViewById(R.id.availed_no_subscription);
        // Created before setView, so the loader exists before any row can ask for a delete.
        loadingView = new CustomLoaderDialog(getActivity());
        setView();
        return view;
    }

    /**
     * May be called before or after the view exists. The values are kept, and the list is rebound
     * at once when the view is already there.
     */
    public void setCotent(List<SubscriptionDomain> availedSubscriptions, boolean showArea) {
        this.availedSubscriptions = availedSubscriptions;
        this.showArea = showArea;
        if (availedSubscriptionRecyclerView != null) {
            setView();
        }
    }

    public void setView() {
        // An empty list shows the label, but an adaptor is still bound over it.
        if (availedSubscriptions.size() <= 0) {
            noSubscriptionLabel.setVisibility(View.VISIBLE);
        } else {
            noSubscriptionLabel.setVisibility(View.GONE);
        }
        // The adaptor builds its confirmation dialog on this context, so it must be the activity.
        availedSubscriptionAdaptor = new AvailedSubscriptionAdaptor(AvailedSubscriptionFragment.this, getActivity(), availedSubscriptions, showArea);
        availedSubscriptionRecyclerView.setAdapter(availedSubscriptionAdaptor);
        availedSubscriptionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void deleteSubscription(long id) {
        loadingView.show();
        // The service is a shared instance, so this fragment is registered as its callback target
        // just before the request, and the result comes back here.
        UserSubscriptionService userSubscriptionService = UserSubscriptionService.getInstance();
        userSubscriptionService.setFragmentInstance(this);
        userSubscriptionService.deleteSubscription(id);
    }

    /**
     * On success the subscription screen is opened afresh on this tab, so both lists are loaded
     * again from the server.
     */
    @Override
    public void showSubscription(String message, boolean isSuccessful) {
        // The loader is closed and the message shown on both outcomes. Only success reloads the
        // screen.
        loadingView.dismiss();
        showToastMessage(message);
        if (isSuccessful) {
            Intent subscriptionIntent = new Intent(getActivity(), SubscriptionActivity.class);
            subscriptionIntent.putExtra("pageIndex", 1);
            startActivity(subscriptionIntent);
            // Finishing this activity leaves only the freshly opened subscription screen.
            getActivity().finish();
        }
    }

    @Override
    public void showUpdatingPayment() {
        // Opens the payment status screen and leaves this screen and the loader as they are.
        // Unlike the other callbacks, it does not dismiss loadingView.
        startActivity(new Intent(getActivity(), UpdatingPaymentStatusActivity.class));
    }

    @Override
    public void showError(String message) {
        // Only the loader is closed and a toast shown. The list is not reloaded, so the
        // subscription stays in it.
        loadingView.dismiss();
        showToastMessage(message);
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(getActivity(), message);
    }
}
