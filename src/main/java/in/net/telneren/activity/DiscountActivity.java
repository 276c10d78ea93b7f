/*
 * Shows the user's discounts in a list. onCreate shows a loader, clears the new-promotion flag,
 * and hands the views and the loader to UserDiscountService along with this activity.
 * showDiscounts, showNoDiscounts and showError are public and act only on what is passed in, so
 * the views to change arrive as arguments. If the screen was opened from a push notification, back
 * first starts MainActivity.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.R;
import in.net.telneren.domain.UserDiscountDomain;
import in.net.telneren.services.UserDiscountService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.List;

public class DiscountActivity extends AppCompatActivity {

    RecyclerView promotionsView;
    DiscountAdaptor discountAdaptor;
    RelativeLayout promotionsBack;
    TextView noDiscounts;
    CustomLoaderDialog loadingView;
    ImageView noDataScreen;
    /**
     * This is read from the launch intent extra and is false when the extra is absent, so back
     * then behaves normally.
     */
    boolean fromPushNotification;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount);
        promotionsView = findViewById(R.id.discounts_view);
        promotionsBack = findViewById(R.id.discount_back);
        noDiscounts = findViewById(R.id.discounts_noDiscount);
        loadingView = new CustomLoaderDialog(DiscountActivity.this);
        noDataScreen = findViewById(R.id.no_data_screen);
        fromPushNotification=getIntent().getBooleanExtra("fromPushNotification",false);
        // The loader appears before the request starts. onDestroy dismisses it if it is still
        // showing.
        loadingView.show();

        // Opening this screen resets the new-promotion flag. The write happens only when the flag
        // was true, and apply saves it asynchronously.
        SharedPreferences prefManager=getSharedPreferences("in.net.telneren", MODE_PRIVATE);
        boolean isNewPromoAvailable=prefManager.getBoolean("isNewPromo",false);
        if(isNewPromoAvailable){
            SharedPreferences.Editor editor=prefManager.edit();
            editor.putBoolean("isNewPromo",false);
            editor.apply();
        }

        new UserDiscountService().getUserDiscounts(getApplicationContext(),
                this,promotionsView,noDiscounts,noDataScreen,loadingView);

        promotionsBack.setOnClickListener(view -> {
            onBackPressed();
        });
    }

    public void showDiscounts(Context context, Context intentContext, List<UserDiscountDomain> userDiscounts, RecyclerView discountsView, TextView noDiscounts, ImageView noDataScreen) {
        // INVISIBLE, unlike GONE, keeps the views' space in the layout.
        noDiscounts.setVisibility(View.INVISIBLE);
        noDataScreen.setVisibility(View.INVISIBLE);

        // Each call builds a new adapter and replaces any earlier list. context is used to inflate
        // rows and to load images.
        discountAdaptor=new DiscountAdaptor(context,intentContext,userDiscounts);
        discountsView.setAdapter(discountAdaptor);
        discountsView.setLayoutManager(new LinearLayoutManager(context));
    }

    public void showNoDiscounts(TextView noDiscounts, ImageView noDataScreen) {
        noDiscounts.setVisibility(View.VISIBLE);
        noDataScreen.setVisibility(View.VISIBLE);
    }

    public void showError(Context context, String errorMsg) {
        showToastMessage(errorMsg);
    }

    @Override
    public void onBackPressed() {
        // When the screen was launched from a notification, MainActivity is started first and
        // super then finishes this activity, so back leads to the main screen.
        if(fromPushNotification){
            Intent intent=new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before the activity is destroyed, so its window does
        // not outlive the activity.
        if(loadingView!=null&&loadingView.isShowing()){
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    public void showToastMessage(String msg) {
        TelnerenToast.showShort(DiscountActivity.this,msg);
    }
}
