/*
 * Loads support issue options and submits customer issues through Retrofit, reporting back to a
 * single HelpActivity. One shared instance is used, and setActivityInstance must be called before
 * either request because both read preferences and deliver results through that activity. Each
 * request reads the auth token and user id from preferences, sends them, and on response or
 * failure hands the result or an error message to the activity. A 401 sends the user to login, and
 * the loader passed in is dismissed on every outcome.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.net.telneren.activity.HelpActivity;
import in.net.telneren.client.CustomerIssueClient;
import in.net.telneren.client.IssueClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.CustomerIssueDomain;
import in.net.telneren.domain.CustomerSupportDomain;
import in.net.telneren.utils.CustomLoaderDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class IssueService {
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    /**
     * Created once at class load; getInstance returns this same object, so the activity set last
     * is the one every later call reports to.
     */
    public static final IssueService issueServiceInstance = new IssueService();
    HelpActivity helpActivity;
    private Gson gson = new GsonBuilder().create();
    private SharedPreferences sp;

    public static IssueService getInstance() {
        return issueServiceInstance;
    }

    public void setActivityInstance(HelpActivity helpActivity) {
        this.helpActivity = helpActivity;
    }

    public void getIssues(final Spinner issues, final TextView reachUsAt, final CustomLoaderDialog customLoaderDialog, RelativeLayout nav) {
        sp = helpActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // The header is the fixed prefix plus the stored token, falling back to the default when
        // none is saved; a missing user id becomes 0.
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        long user_id = sp.getLong("telneren_userId", 0);
        IssueClient client = this.retrofit.create(IssueClient.class);
        client.getIssues(user_id, authToken).enqueue(new Callback<CustomerSupportDomain>() {
            @Override
            public void onResponse(Call<CustomerSupportDomain> call, Response<CustomerSupportDomain> response) {
                if (response.isSuccessful()) {
                    CustomerSupportDomain customerSupportDomain = response.body();
                    helpActivity.ShowIssues(issues, reachUsAt, customerSupportDomain);
                } else {
                    // A 401 means the session was rejected, so the user is sent to login instead
                    // of seeing an error.
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(helpActivity.getApplicationContext(), helpActivity.getApplication());
                    } else {
                        helpActivity.showError("Internal server error", nav);
                    }
                }
                // Dismissed after every branch, including the 401 redirect.
                customLoaderDialog.dismiss();
            }

            @Override
            public void onFailure(Call<CustomerSupportDomain> call, Throwable t) {
                // Transport failures, such as no network, get a connection message rather than the
                // server-error text.
                helpActivity.showError("Unable to connect to server", nav);
                customLoaderDialog.dismiss();
            }
        });
    }

    public void saveCustomerIssue(CustomerIssueDomain customerIssueDomain, final CustomLoaderDialog customLoaderDialog, RelativeLayout nav) {
        sp = helpActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        // The user id from preferences overwrites any id already on the issue before it is sent.
        customerIssueDomain.setUserId(sp.getLong("telneren_userId", 0));
        CustomerIssueClient customerIssueClient = this.retrofit.create(CustomerIssueClient.class);
        customerIssueClient.saveCustomerIssue(customerIssueDomain, authToken).enqueue(new Callback<CustomerIssueDomain>() {
            @Override
            public void onResponse(Call<CustomerIssueDomain> call, Response<CustomerIssueDomain> response) {
                if (response.isSuccessful()) {
                    // The body is serialized back to JSON and parsed into a fresh
                    // CustomerIssueDomain, whose code the success message shows.
                    CustomerIssueDomain customerIssueDomain = gson.fromJson(gson.toJson(response.body()), CustomerIssueDomain.class);
                    helpActivity.ShowSuccess(helpActivity.getApplication(), nav, customerIssueDomain.getCode());
                } else {
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(helpActivity.getApplicationContext(), helpActivity.getApplication());
                    } else {
                        helpActivity.showFeedbackError("Internal server error");
                    }
                }
                customLoaderDialog.dismiss();
            }

            @Override
            public void onFailure(Call<CustomerIssueDomain> call, Throwable t) {
                // A transport failure reports the connection message through the feedback error
                // path, not the issues one.
                helpActivity.showFeedbackError("Unable to connect to server");
                customLoaderDialog.dismiss();
            }
        });
    }
}
