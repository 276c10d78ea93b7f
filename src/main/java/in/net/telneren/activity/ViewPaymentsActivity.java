/*
 * Shows the user's payment history in three tabs (wallet, membership and deposit), each backed by
 * a transaction fragment. onCreate registers this activity with the PaymentService singleton and
 * requests the history while a loader is shown. The public methods setupViewPager,
 * showNoPaymentHistory, showError and showUpdated each dismiss the loader and present one outcome.
 * setupViewPager stores the lists, hands them to the fragments and builds the pager, opening the
 * tab chosen by pageIndex; Back always starts WalletActivity.
 */
package in.net.telneren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.net.telneren.R;
import in.net.telneren.domain.PaymentDomain;
import in.net.telneren.fragment.SecurityDepositTransactionFragment;
import in.net.telneren.fragment.SubscriptionTransactionFragment;
import in.net.telneren.fragment.WalletTransactionFragment;
import in.net.telneren.services.PaymentService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;
import java.util.List;

public class ViewPaymentsActivity extends AppCompatActivity {

    CustomLoaderDialog loadingView;
    private SharedPreferences sp;
    public PaymentService paymentService;
    ViewPager viewPager;
    TabLayout tabLayout;
    RelativeLayout navigationBack;
    ImageView noDataScreen;
    TextView noPaymentsLabel;

    /**
     * Latest lists given to setupViewPager, replaced by empty lists when null there;
     * showTransactions reads them.
     */
    List<PaymentDomain> walletDomain;
    List<PaymentDomain> securityDepositDomain;
    List<PaymentDomain> subscriptionDomain;

    /**
     * The three fragments are created once per activity instance and reused each time
     * setupViewPager builds a new adapter.
     */
    WalletTransactionFragment walletTransactionFragment = new WalletTransactionFragment();
    SubscriptionTransactionFragment subscriptionTransactionFragment = new SubscriptionTransactionFragment();
    SecurityDepositTransactionFragment securityDepositTransactionFragment = new SecurityDepositTransactionFragment();

    /**
     * Tab to select once the pager exists: 0 Wallet, 1 Membership, 2 Deposit, matching the
     * addFragment order below.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not restored: the tab fragments get their lists only through
        // setupViewPager, once the history has been fetched again.
        super.onCreate(null);
        setContentView(R.layout.activity_view_payments);
        paymentService = PaymentService.getInstance();
        // The service is a shared singleton, so the activity registers itself on it before
        // requesting the history below.
        paymentService.setActivityInstance(this);

        loadingView = new CustomLoaderDialog(this);
        viewPager = findViewById(R.id.payments_view_pager);
        tabLayout = findViewById(R.id.payment_type_tabs);
        navigationBack = findViewById(R.id.navigation_back);
        noDataScreen = findViewById(R.id.no_data_screen);
        noPaymentsLabel = findViewById(R.id.no_payments);

        // Linked now and again in setupViewPager, once the adapter has been set.
        tabLayout.setupWithViewPager(viewPager);

        // Defaults to 0 (Wallet tab); WalletActivity passes 2 to open the Deposit tab after a
        // deposit has been paid.
        pageIndex = getIntent().getIntExtra("pageIndex", 0);

        sp = getApplicationContext().getSharedPreferences("in.net.telneren", MODE_PRIVATE);

        navigationBack.setOnClickListener(v -> onBackPressed());
        loadingView.show();
        paymentService.getUserPaymentHistory();


    }

    /**
     * Null lists become empty ones so every fragment always receives a list, and the fragments get
     * their content before the adapter is built.
     */
    public void setupViewPager(List<PaymentDomain> walletDomain, List<PaymentDomain> securityDepositDomain, List<PaymentDomain> subscriptionDomain) {
        loadingView.dismiss();
        if (walletDomain == null) {
            walletDomain = new ArrayList<>();
        }
        if (securityDepositDomain == null) {
            securityDepositDomain = new ArrayList<>();
        }
        if (subscriptionDomain == null) {
            subscriptionDomain = new ArrayList<>();
        }
        this.walletDomain = walletDomain;
        this.securityDepositDomain = securityDepositDomain;
        this.subscriptionDomain = subscriptionDomain;
        showTransactions();
        // The count is fixed at 3, so getCount relies on exactly three addFragment calls; with
        // fewer, getItem would index past the end of the list.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), 3);

//        Fragments for ViewPager
        adapter.addFragment(walletTransactionFragment, "Wallet");
        adapter.addFragment(subscriptionTransactionFragment, "Membership");
        adapter.addFragment(securityDepositTransactionFragment, "Deposit");

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Selected only after setAdapter, because before that the pager has no pages to select.
        viewPager.setCurrentItem(pageIndex);

    }

    public void showTransactions() {
        walletTransactionFragment.setContent(walletDomain, this);
        subscriptionTransactionFragment.setContent(subscriptionDomain, this);
        securityDepositTransactionFragment.setContent(securityDepositDomain, this);
    }

    @Override
    public void onBackPressed() {
        // Starts WalletActivity instead of finishing, so this activity is not closed by Back.
        Intent walletIntent = new Intent(getApplicationContext(), WalletActivity.class);
        startActivity(walletIntent);
    }

    /**
     * Two parallel lists keep each fragment and its tab title at the same index.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        private int noOfTabs;

        ViewPagerAdapter(FragmentManager manager, int noOfTabs) {
            super(manager);
            this.noOfTabs = noOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return noOfTabs;
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mFragmentTitleList.get(position);
        }
    }

    public void showError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }

    /**
     * Takes effect only on the next setupViewPager call, because the index is applied there.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Shows only the empty-state image and label; the pager is left without an adapter.
     */
    public void showNoPaymentHistory() {
        loadingView.dismiss();
        noDataScreen.setVisibility(View.VISIBLE);
        noPaymentsLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the loader and requests the history again so the tabs can be refreshed; the loader
     * is not shown again for that request.
     */
    public void showUpdated(String message) {
        loadingView.dismiss();
        paymentService.getUserPaymentHistory();
        showToastMessage(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showToastMessage(String toastMessage) {
        TelnerenToast.showShort(ViewPaymentsActivity.this, toastMessage);
    }
}
